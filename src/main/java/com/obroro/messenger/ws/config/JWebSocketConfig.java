/*
 * Sets up STOMP over WebSocket. Clients connect at /ws, send to /app destinations handled by
 * message-mapping methods, and subscribe to the in-memory simple broker under /message and /topic.
 * Inbound client frames pass through the JRmeSessionChannelInterceptor bean first. The default
 * sub-protocol handler is replaced by JCustomSubProtocolWebSocketHandler.
 */
package com.obroro.messenger.ws.config;

import com.obroro.messenger.ws.event.JCustomSubProtocolWebSocketHandler;

import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;
import org.springframework.messaging.simp.config.ChannelRegistration;
import org.springframework.messaging.simp.config.MessageBrokerRegistry;
import org.springframework.messaging.support.AbstractSubscribableChannel;
import org.springframework.web.socket.WebSocketHandler;
import org.springframework.web.socket.config.annotation.WebSocketMessageBrokerConfigurationSupport;
import org.springframework.web.socket.config.annotation.StompEndpointRegistry;

@Configuration
public class JWebSocketConfig extends WebSocketMessageBrokerConfigurationSupport {

	@Override
	protected void registerStompEndpoints(StompEndpointRegistry registry) {
		// The "*" origin pattern accepts connections from every origin.
		registry.addEndpoint("/ws").setAllowedOriginPatterns("*");
	}

	@Override
	protected void configureMessageBroker(MessageBrokerRegistry registry) {
		// The tests subscribe to /message/respMessage, /user/message/respMessage and
		// /topic/messages, all served by this broker.
		registry.enableSimpleBroker("/message", "/topic");
		// A send to /app/message/typing reaches the mapping for /message/typing, with the prefix
		// stripped.
		registry.setApplicationDestinationPrefixes("/app");
	}

	@Override
	protected void configureClientInboundChannel(ChannelRegistration registration) {
		// In a @Configuration class, calling the @Bean method returns the container's singleton
		// rather than a new instance.
		registration.interceptors(rmeSessionChannelInterceptor());
	}

	@Bean
	public JRmeSessionChannelInterceptor rmeSessionChannelInterceptor() {
		return new JRmeSessionChannelInterceptor();
	}

	//registra cada sessao no JWsSessionHandlerService ao conectar
	@Bean
	@Override
	public WebSocketHandler subProtocolWebSocketHandler(AbstractSubscribableChannel clientInboundChannel,
			AbstractSubscribableChannel clientOutboundChannel) {
		return new JCustomSubProtocolWebSocketHandler(clientInboundChannel, clientOutboundChannel);
	}
}
