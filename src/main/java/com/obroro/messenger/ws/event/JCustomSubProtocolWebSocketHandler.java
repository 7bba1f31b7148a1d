/*
 * Extends Spring's STOMP sub-protocol handler so JWsSessionHandlerService can track raw WebSocket
 * sessions. Each opened connection is recorded before the parent sets it up, and each close is
 * unregistered unless it carries the server's own close code.
 */
package com.obroro.messenger.ws.event;

import com.obroro.messenger.ws.service.JWsSessionHandlerService;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.messaging.MessageChannel;
import org.springframework.messaging.SubscribableChannel;
import org.springframework.web.socket.CloseStatus;
import org.springframework.web.socket.WebSocketSession;
import org.springframework.web.socket.messaging.SubProtocolWebSocketHandler;

public class JCustomSubProtocolWebSocketHandler extends SubProtocolWebSocketHandler {
	@Autowired
	private JWsSessionHandlerService sessionHandler;

	public JCustomSubProtocolWebSocketHandler(MessageChannel clientInboundChannel,
            SubscribableChannel clientOutboundChannel) {
		super(clientInboundChannel, clientOutboundChannel);
	}

	@Override
	public void afterConnectionEstablished(WebSocketSession session) {
		// Registration runs before the parent call; if anything throws, the exception is swallowed
		// and super.afterConnectionEstablished is not reached.
		try {
			sessionHandler.registerSession(session);
			super.afterConnectionEstablished(session);
		} catch (Exception e) {
		}
	}

	@Override
	public void afterConnectionClosed(WebSocketSession session, CloseStatus closeStatus) {
		try {
			// 4321 marks a close already handled by the server itself
			if (closeStatus.getCode() != 4321) {
				// false marks the close as coming from the client, so the session is dropped from
				// the maps without another close attempt.
				sessionHandler.unregisterSession(session.getId(), false);
			}
			super.afterConnectionClosed(session, closeStatus);
		} catch (Exception e) {
		}
	}
}
