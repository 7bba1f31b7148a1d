/*
 * Static helpers for the WebSocket messaging layer. One builds outgoing message headers tied to a
 * client session id. The other two turn JSON text into an instant-message DTO or a status message
 * with Gson, returning null and printing the error when the JSON is malformed, so callers must
 * null-check the result.
 */
package com.obroro.messenger.ws.utils;

import com.google.gson.Gson;
import com.google.gson.JsonSyntaxException;
import com.obroro.messenger.api.dtos.JInstantMessageDto;
import com.obroro.messenger.ws.entities.JStatusMessage;

import org.springframework.messaging.MessageHeaders;
import org.springframework.messaging.simp.SimpMessageHeaderAccessor;
import org.springframework.messaging.simp.SimpMessageType;

public class JWsUtils {

    /**
     * Monta header da mensagem com sessionId para envio
     */
    public static MessageHeaders createWsMessageHeaders(String sessionId){
        
        // The MESSAGE type marks these headers for a message delivered to a client.
        SimpMessageHeaderAccessor headerAccessor = SimpMessageHeaderAccessor.create(SimpMessageType.MESSAGE);
        headerAccessor.setSessionId(sessionId);
        // Leaving the accessor mutable allows the headers to still be changed after they are
        // attached to a message.
        headerAccessor.setLeaveMutable(true);

        return headerAccessor.getMessageHeaders();
    }
     
    /**
     * Método que converte json string para JInstantMessageDto
     */
     public static JInstantMessageDto parseStringToMessage(String content) {
         
        // Stays null when parsing throws; Gson also yields null for null or empty input.
        JInstantMessageDto msg = null;
        Gson gson = new Gson();
        try {
            msg = gson.fromJson(content, JInstantMessageDto.class);
        }
        catch (JsonSyntaxException ex) {
          System.out.println(ex.getMessage());
        }
          return msg;       
    }
     
    /**
     * Método que converte json string para JStatusMessage
     */
     public static JStatusMessage parseStringToStatusMessage(String content) {
         
        // Same null contract as the instant-message parser.
        JStatusMessage msg = null;
        Gson gson = new Gson();
        try {
            msg = gson.fromJson(content, JStatusMessage.class);
        }
        catch (JsonSyntaxException ex) {
          System.out.println(ex.getMessage());
        }
          return msg;       
    }    
}
