/*
 * Request body for a database host and port. Both are kept as strings, and bean validation rejects
 * either one when it is null or empty.
 */
package com.obroro.messenger.api.dtos;

import javax.validation.constraints.NotEmpty;

public class JDatabaseConfigDto {

    @NotEmpty(message = "Host is required")
    private String host;

    @NotEmpty(message = "Port is required")
    private String port;

    public String getHost() {
        return host;
    }

    public void setHost(String host) {
        this.host = host;
    }

    public String getPort() {
        return port;
    }

    public void setPort(String port) {
        this.port = port;
    }
}
