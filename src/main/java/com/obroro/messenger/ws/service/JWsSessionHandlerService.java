/*
 * Tracks open WebSocket sessions and which user owns each one, and announces presence changes
 * through JWsMessageService. A session is first recorded by id when the connection opens, then
 * mapped to a user by the two-argument registerSession, which only acts on ids already recorded.
 * Unregistering drops the id from both maps and, when a user's last session goes, removes the user
 * and broadcasts MSG_DISCONNECTED.
 */
package com.obroro.messenger.ws.service;

import com.obroro.messenger.ws.controller.EMsgType;
import com.obroro.messenger.ws.entities.JStatusUser;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import javax.annotation.PreDestroy;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;
import org.springframework.web.socket.CloseStatus;
import org.springframework.web.socket.WebSocketSession;

@Service
public class JWsSessionHandlerService {
    private final Map<String, WebSocketSession> sessionMap;
    /**
     * User to that user's session ids; a user key exists only while at least one session id is
     * listed under it.
     */
    private final Map<String, List<String>> sessionUserWSMap;
    /**
     * Scratch buffer reused by getSessionIdList; because it is shared, that method is
     * synchronized.
     */
    private final List<String> sessionIdList = new ArrayList<>();
    private final CloseStatus closeStatusByCore;
    private final ScheduledExecutorService scheduler;

    @Autowired
    private JWsMessageService messageService;

    public JWsSessionHandlerService() {
        super();
        this.sessionMap = new ConcurrentHashMap<>();
        this.sessionUserWSMap = new ConcurrentHashMap<>();
        // Code 4321 is the one JCustomSubProtocolWebSocketHandler checks on close to skip calling
        // unregisterSession a second time.
        this.closeStatusByCore = new CloseStatus(4321, "CONNECTION CLOSED BY SERVER");
        this.scheduler = Executors.newSingleThreadScheduledExecutor();
        this.scheduler.scheduleAtFixedRate(() -> {
        }, 30L, 30L, TimeUnit.SECONDS);
    }

    //encerra a thread do agendador, que senao impede a JVM de terminar
    @PreDestroy
    public void shutdownScheduler() {
        this.scheduler.shutdownNow();
    }

    public void registerSession(WebSocketSession session) {
        System.out.println("************** Conectando + " + session.getId());
        this.sessionMap.put(session.getId(), session);
    }

    public void registerSession(String sessionId, String userWS) {
        System.out.println("************** Mapeando + " + sessionId);
        // Unknown ids are ignored: the connection must already have been recorded by the WebSocket
        // handler, else no user mapping and no announcement happen.
        if (this.sessionMap.containsKey(sessionId)) {
            this.putSessionMap(userWS, sessionId);

            // Announcements run on a new thread after a 500 ms pause, so this call returns at once
            // and failures there are swallowed. Everyone is told the user connected, then the new
            // session alone gets the full online list.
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
        // Builds one MSG_CONNECTED entry per user key, not per session, and includes the newly
        // mapped user because putSessionMap ran first. Example: u1 with two sessions and u2 with
        // one give a list of two entries.
        sessionUserWSMap.entrySet().stream().forEach((entry) -> list.add(new JStatusUser(EMsgType.MSG_CONNECTED, entry.getKey())));
        this.messageService.postStatusUserBroadcast(sessionId, list);
    }

    public JStatusUser toJStatusUser(String k) {
        return null;
    }

    //synchronized com removeSessionMap; a lista aceita leitura enquanto outra sessao entra
    private synchronized void putSessionMap(String userWS, String sessionId) {
        System.out.println("************** Put session map - " + userWS + " sessionId " + sessionId);
        if (!sessionUserWSMap.containsKey(userWS)) {
            sessionUserWSMap.put(userWS, new CopyOnWriteArrayList<>());
        }

        // A session id already listed for the same user is appended again; the list does not
        // remove duplicates.
        sessionUserWSMap.get(userWS).add(sessionId);
        this.soutMap();
    }

    private synchronized void removeSessionMap(String sessionId) {
        System.out.println("************** Remove session map - sessionId " + sessionId);

        // Scans every user because the session id alone does not say who owns it; ids compare
        // ignoring case. Example: u1 holds [s1, s2]; removing s1 leaves [s2] with no broadcast,
        // then removing s2 empties the list, deletes u1 and broadcasts MSG_DISCONNECTED.
        for (Map.Entry<String, List<String>> entry : sessionUserWSMap.entrySet()) {
            List<String> sessionIds = entry.getValue();
            for (int i = 0; i < sessionIds.size(); i++){
                if (sessionIds.get(i).equalsIgnoreCase(sessionId)) {
                    sessionIds.remove(i);
                    //o usuario so sai da lista, e so e avisado como desconectado, sem sessoes abertas
                    if (sessionIds.isEmpty()) {
                        sessionUserWSMap.remove(entry.getKey());
                        this.messageService.postStatusUserBroadcast(new JStatusUser(EMsgType.MSG_DISCONNECTED, entry.getKey()));
                    }
                    break;
                }
            }
        }

    }

    public void unregisterSession(String sessionId, boolean commandFromCore) {
        System.out.println("************** Desconectando " + sessionId);
        // Null, empty or unknown ids only log, so a second unregister of the same id does nothing.
        if (sessionId != null && !sessionId.isEmpty() && this.sessionMap.containsKey(sessionId)) {
            try {
                WebSocketSession session = this.sessionMap.get(sessionId);
                if (commandFromCore) {
                    session.close(this.closeStatusByCore);
                }

                //fechada pelo cliente (afterConnectionClosed): o Tomcat ainda a informa como aberta
                if (!commandFromCore || !session.isOpen()) {
                    // On the server-initiated path this removal happens only if the session
                    // reports closed after close(); an IOException from close leaves both maps
                    // untouched.
                    this.sessionMap.remove(sessionId);
                    this.removeSessionMap(session.getId());
                    System.out.println("************** HEADER ID - " + session.getId());
                }
            } catch (IOException e) {
                System.out.println("Erro ao fechar a sessao " + sessionId + ": " + e.getMessage());
            }
        } else {
            System.out.println("Session not found: { } " + sessionId);
        }

    }

    /**
     * Returns a fresh copy of the current session ids, so callers never see the shared buffer
     * being cleared by a later call.
     */
    public synchronized List<String> getSessionIdList() {
        this.sessionIdList.clear();
        this.sessionIdList.addAll(this.sessionMap.keySet());
        return new ArrayList<>(this.sessionIdList);
    }

    public List<String> getHandler(String userWS) {
        this.soutMap();
        // May return null when the user has no sessions; otherwise it is the live copy-on-write
        // list held in the map, not a copy.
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
