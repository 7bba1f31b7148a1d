/*
 * Intercepts STOMP frames on a Spring message channel before they are sent, reading the
 * simpMessageType header. Disconnects are only logged. On a connect, the frame's native headers
 * are searched for a key matching userWS in any letter case, and the session id is registered with
 * the session handler service under that header's last value. The message is always returned
 * unchanged, so the interceptor never blocks or alters traffic.
 */
package com.obroro.messenger.ws.config;

import com.obroro.messenger.ws.service.JWsSessionHandlerService;

import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.messaging.Message;
import org.springframework.messaging.MessageChannel;
import org.springframework.messaging.MessageHeaders;
import org.springframework.messaging.simp.SimpMessageType;
import org.springframework.messaging.support.ChannelInterceptor;
import org.springframework.util.MultiValueMap;

public class JRmeSessionChannelInterceptor implements ChannelInterceptor {

	@Autowired
	private JWsSessionHandlerService handlerService;

	@Override
	public Message<?> preSend(Message<?> message, MessageChannel channel) {
		MessageHeaders headers = message.getHeaders();
		SimpMessageType type = headers.get("simpMessageType",
				SimpMessageType.class);

		// Frames without a type header pass through with no logging or registration.
		if (type != null) {

			if (type.equals(SimpMessageType.DISCONNECT)) {
				String sessionId = headers.get("simpSessionId",
						String.class);
				System.out.println("Desconectando - " + sessionId);
			}

			if (type.equals(SimpMessageType.CONNECT)) {
				String sessionId = headers.get("simpSessionId",
						String.class);
				System.out.println("Conectando - " + sessionId);
				MultiValueMap nativeHeaders = headers.get(
						"nativeHeaders", MultiValueMap.class);
				if (nativeHeaders != null) {
					// Register the session under the last value of the first "userWS" header
					for (Iterator iterator = nativeHeaders.entrySet()
							.iterator(); iterator.hasNext();) {
						Map.Entry entry = (Map.Entry) iterator.next();

						String key = (String) entry.getKey();
						List values = (List) entry.getValue();

						if (key.equalsIgnoreCase("userWS")) {
							System.out.print("header - " + key);
							// If the header is present but has no values, the session is
							// registered under this empty string.
							String userWS = "";
							for (Iterator valueIterator = values.iterator(); valueIterator.hasNext();) {
								String value = (String) valueIterator.next();
								System.out.print(" - " + value);
								userWS = value;
							}
							System.out.println();
							handlerService.registerSession(sessionId, userWS);
							// Stops after the first matching key, so a second header differing
							// only in letter case is ignored.
							break;
						}
					}
				}

			}
		}
		return message;
	}
}
