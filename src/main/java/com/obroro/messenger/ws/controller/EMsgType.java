/*
 * Tags every frame sent on the response destination so clients can tell chat content, typing,
 * presence changes and online-user lists apart. Each constant's toString returns exactly its own
 * constant name, which is what the services' log lines print.
 */
package com.obroro.messenger.ws.controller;

public enum EMsgType {
	MSG_CONTENT{
		@Override
		public String toString() {
			return "MSG_CONTENT";
		}
	},
	MSG_STATUS_USER_LIST{
		@Override
		public String toString() {
			return "MSG_STATUS_USER_LIST";
		}
	},
    MSG_TYPING{
        @Override
        public String toString() {
            return "MSG_TYPING";
        }
    },
	MSG_CONNECTED{
		@Override
		public String toString() {
			return "MSG_CONNECTED";
		}
	},
	MSG_DISCONNECTED{
		@Override
		public String toString() {
			return "MSG_DISCONNECTED";
		}
	},
	MSG_DELETED{
		@Override
		public String toString() {
			return "MSG_DELETED";
		}
	},
	MSG_RECEIVED{
		@Override
		public String toString() {
			return "MSG_RECEIVED";
		}
	},
	MSG_READ{
		@Override
		public String toString() {
			return "MSG_READ";
		}
	}

}
