package com.obroro.messenger.ws.service;

import com.obroro.messenger.ws.controller.EMsgType;
import com.obroro.messenger.ws.entities.JStatusUser;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;
import org.springframework.web.socket.CloseStatus;
import org.springframework.web.socket.WebSocketSession;

@Service
public class JWsSessionHandlerService {
    private final Map<String, WebSocketSession> sessionMap;
    private final Map<String, List<String>> sessionUserWSMap;
    private final List<String> sessionIdList = new ArrayList<>();
    private final CloseStatus closeStatusByCore;

    @Autowired
    private JWsMessageService messageService;

    public JWsSessionHandlerService() {
        super();
        this.sessionMap = new ConcurrentHashMap<>();
        this.sessionUserWSMap = new ConcurrentHashMap<>();
        this.closeStatusByCore = new CloseStatus(4321, "CONNECTION CLOSED BY SERVER");
        Executors.newSingleThreadScheduledExecutor().scheduleAtFixedRate(() -> {
        }, 30L, 30L, TimeUnit.SECONDS);
    }

    public void registerSession(WebSocketSession session) {
        System.out.println("************** Conectando + " + session.getId());
        this.sessionMap.put(session.getId(), session);
    }

    public void registerSession(String sessionId, String userWS) {
        System.out.println("************** Mapeando + " + sessionId);
        if (this.sessionMap.containsKey(sessionId)) {
            this.putSessionMap(userWS, sessionId);

            new Thread(() -> {
                try {
                    Thread.sleep(500L);
                    this.messageService.postStatusUserBroadcast(new JStatusUser(EMsgType.MSG_CONNECTED, userWS));
                    this.sendStatusOnline(sessionId);
                } catch (Exception ie) {
                }

            }).start();

        }
    }

    public void sendStatusOnline(String sessionId) {
        System.out.println("************** Send Status Online + ");
        List<JStatusUser> list = new ArrayList<>();
        sessionUserWSMap.entrySet().stream().forEach((entry) -> list.add(new JStatusUser(EMsgType.MSG_CONNECTED, entry.getKey())));
        this.messageService.postStatusUserBroadcast(sessionId, list);
    }

    public JStatusUser toJStatusUser(String k) {
        return null;
    }

    private void putSessionMap(String userWS, String sessionId) {
        System.out.println("************** Put session map - " + userWS + " sessionId " + sessionId);
        if (!sessionUserWSMap.containsKey(userWS)) {
            sessionUserWSMap.put(userWS, new ArrayList<>());
        }

        sessionUserWSMap.get(userWS).add(sessionId);
        this.soutMap();
    }

    private void removeSessionMap(String sessionId) {
        System.out.println("************** Remove session map - sessionId " + sessionId);

        for (Map.Entry<String, List<String>> entry : sessionUserWSMap.entrySet()) {
            List<String> sessionIds = entry.getValue();
            for (int i = 0; i < sessionIds.size(); i++){
                if (sessionIds.get(i).equalsIgnoreCase(sessionId)) {
                    sessionIds.remove(i);
                    this.messageService.postStatusUserBroadcast(new JStatusUser(EMsgType.MSG_DISCONNECTED, entry.getKey()));
                    break;
                }
            }
        }

    }

    public void unregisterSession(String sessionId, boolean commandFromCore) {
        System.out.println("************** Desconectando " + sessionId);
        if (sessionId != null && !sessionId.isEmpty() && this.sessionMap.containsKey(sessionId)) {
            try {
                WebSocketSession session = this.sessionMap.get(sessionId);
                if (commandFromCore) {
                    session.close(this.closeStatusByCore);
                }

                //fechada pelo cliente (afterConnectionClosed): o Tomcat ainda a informa como aberta
                if (!commandFromCore || !session.isOpen()) {
                    this.sessionMap.remove(sessionId);
                    this.removeSessionMap(session.getId());
                    System.out.println("************** HEADER ID - " + session.getId());
                }
            } catch (IOException e) {
            }
        } else {
            System.out.println("Session not found: { } " + sessionId);
        }

    }

    public List<String> getSessionIdList() {
        this.sessionIdList.clear();
        this.sessionIdList.addAll(this.sessionMap.keySet());
        return this.sessionIdList;
    }

    public List<String> getHandler(String userWS) {
        this.soutMap();
        return sessionUserWSMap.get(userWS);
    }

    public void soutMap() {
        System.out.println("================= Sout map");
        for(Map.Entry<String, List<String>> entry : sessionUserWSMap.entrySet()){
            final String key = entry.getKey();
            System.out.println("================= Key " + key );
            final List<String> value = entry.getValue();
            for (String aux : value){
                System.out.print(aux + ", ");
            }

        }
    }

}
