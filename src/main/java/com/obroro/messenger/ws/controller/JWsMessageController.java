/*
 * Receives STOMP frames from clients and hands them to JWsMessageService. The class-level /message
 * mapping combines with each method's path, so frames arrive at /message/broadcast,
 * /message/typing and /message/toUser. Each of these three methods takes the raw payload string,
 * parses it with JWsUtils and forwards the result only when it is non-null; otherwise the frame is
 * dropped and nothing is sent back.
 */
package com.obroro.messenger.ws.controller;

import com.obroro.messenger.api.dtos.JInstantMessageDto;
import com.obroro.messenger.ws.entities.JMessage;
import com.obroro.messenger.ws.entities.JStatusMessage;
import com.obroro.messenger.ws.service.JWsMessageService;
import com.obroro.messenger.ws.utils.JWsUtils;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.messaging.Message;
import org.springframework.messaging.handler.annotation.MessageMapping;
import org.springframework.messaging.handler.annotation.Payload;
import org.springframework.messaging.handler.annotation.SendTo;
import org.springframework.stereotype.Controller;

@Controller
@MessageMapping("/message")
public class JWsMessageController {

	@Autowired
	private JWsMessageService messageService;

	@MessageMapping("/broadcast")
	public void action(@Payload String content, Message<?> message) {
		JInstantMessageDto msg = JWsUtils.parseStringToMessage(content);
		if (msg != null) {
			messageService.postMsgBroadcast(msg);
		}
	}

	@MessageMapping("/typing")
	public void typing(@Payload String content, Message<?> message) {
		JStatusMessage msg = JWsUtils.parseStringToStatusMessage(content);
		if (msg != null) {
			messageService.postTypingToUser(msg);
		}
	}

	@MessageMapping("/toUser")
	public void toUser(@Payload String content, Message<?> message) {
		JInstantMessageDto msg = JWsUtils.parseStringToMessage(content);
		if (msg != null) {
			messageService.postMsgToUser(msg);
		}
	}

	@MessageMapping("/chat2")
	@SendTo("/topic/messages")
	public JMessage send2(JMessage message) throws Exception {
		return message;
	}

}
