/*
 * Reply envelope with a data payload plus an error list that starts empty, is never replaced, and
 * is filled through its getter.
 */
package com.obroro.messenger.api.response;

import java.util.ArrayList;
import java.util.List;

public class JResponse<T> {

    private T data;
    private final List<String> errors = new ArrayList<>();

    public T getData() {
        return data;
    }

    public void setData(T data) {
        this.data = data;
    }

    public List<String> getErrors() {
        return errors;
    }
}
