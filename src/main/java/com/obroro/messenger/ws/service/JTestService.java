/*
 * Registers an empty Spring service bean with no fields or methods.
 */
package com.obroro.messenger.ws.service;

import org.springframework.stereotype.Service;

@Service
public class JTestService {

}
