/*
 * Pushes outgoing frames to clients through Spring's messaging template, all on the
 * /message/respMessage destination. Chat content, typing notices and online lists are wrapped in
 * JBodyMessage with a type tag; status events and single presence notices go out bare. Per-user
 * delivery looks up the user's session ids in JWsSessionHandlerService and sends one copy to each
 * id, using the id as the user name plus headers built by JWsUtils. Broadcasts go to every
 * subscriber of the destination with no lookup.
 */
package com.obroro.messenger.ws.service;

import com.obroro.messenger.api.dtos.JInstantMessageDto;
import com.obroro.messenger.ws.controller.EMsgType;
import com.obroro.messenger.ws.entities.JBodyMessage;
import com.obroro.messenger.ws.entities.JMessage;
import com.obroro.messenger.ws.entities.JStatusMessage;
import com.obroro.messenger.ws.entities.JStatusUser;
import com.obroro.messenger.ws.utils.JWsUtils;

import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.messaging.simp.SimpMessageSendingOperations;
import org.springframework.stereotype.Service;

@Service
public class JWsMessageService {

    @Autowired
    private SimpMessageSendingOperations messagingTemplate;

    @Autowired
    private JWsSessionHandlerService jWsSessionHandlerService;

    private static final Logger log = LoggerFactory.getLogger(JWsMessageService.class);

    public void postLogMsg(JMessage msg) {
        log.debug(msg.toString());
    }

    public void postMsgBroadcast(JInstantMessageDto msg) {
        log.debug(msg.toString());
        messagingTemplate.convertAndSend("/message/respMessage", new JBodyMessage(EMsgType.MSG_CONTENT, msg));
    }

    public void postMsgToUser(JInstantMessageDto msg) {
        log.debug(msg.toString());

        // Recipients are the sessions mapped to userA of the message; getHandler returns null when
        // that user has no mapped session, and then nothing is sent.
        List<String> list = jWsSessionHandlerService.getHandler(msg.getUserA());
        if (list != null) {
            for(String sessionId : list){
                if (sessionId != null) {
                    log.debug("Enviando msg para - " + msg.getUserA());
                    messagingTemplate.convertAndSendToUser(sessionId, "/message/respMessage", new JBodyMessage(EMsgType.MSG_CONTENT, msg),
                            JWsUtils.createWsMessageHeaders(sessionId));
                }
            }
        }
    }

    /**
     * Sent bare, not wrapped in JBodyMessage, to every session of userB; if userB has none, the
     * call only logs.
     */
    public void postStatusMsgToUser(EMsgType type, Long id, String userA, String userB) {
        log.debug("Type - " + type + " id -" + id + " userA -" + userA + " userB -" + userB);
        List<String> list = jWsSessionHandlerService.getHandler(userB);

        if (list != null){
            for (String sessionId : list){
                if (sessionId != null){
                    messagingTemplate.convertAndSendToUser(sessionId, "/message/respMessage", new JStatusMessage(type, id, userA, userB),
                            JWsUtils.createWsMessageHeaders(sessionId));
                }
            }
        }
    }

    public void postTypingToUser(JStatusMessage msg) {
        log.debug("postTypingToUser Msg - " + msg);
        if (msg != null && msg.getUserB() != null){
            // The incoming id is overwritten with 0 before forwarding, so a typing notice never
            // passes on an id supplied by the client.
            msg.setId(0l);
            List<String> list = jWsSessionHandlerService.getHandler(msg.getUserB());
            if (list != null) {
                    for(String sessionId : list){
                        if (sessionId != null) {
                            messagingTemplate.convertAndSendToUser(sessionId, "/message/respMessage", new JBodyMessage(EMsgType.MSG_TYPING, msg),
                                    JWsUtils.createWsMessageHeaders(sessionId));
                        }
                    }
                }
        }
    }

    /**
     * Sends the whole online list to one session only, wrapped as MSG_STATUS_USER_LIST; called
     * right after that session is mapped to a user.
     */
    public void postStatusUserBroadcast(String sessionId, List<JStatusUser> users) {
        log.debug("Status broadcast ");
        messagingTemplate.convertAndSendToUser(sessionId, "/message/respMessage", new JBodyMessage(EMsgType.MSG_STATUS_USER_LIST, users),
                JWsUtils.createWsMessageHeaders(sessionId));
    }

    public void postStatusUserBroadcast(JStatusUser user) {
        log.debug("Status broadcast ");
        messagingTemplate.convertAndSend("/message/respMessage", user);
    }

}
