/*
 * Keeps a listener list for a fixed source object and turns each sent command or received reply
 * into a ReplyEvent passed to every registered ProtocolListener.
 */
package net.valroza.client;

import java.io.Serializable;

import net.valroza.client.event.EventListenerList;

public class EventSupport  implements Serializable {
	private final Object source;
	private final EventListenerList listeners;
	
	public EventSupport(Object source ) {
		this.listeners = new EventListenerList();
		this.source = source;
	}

	public void fireCommandEvent(String command, String args) {
		ReplyEvent event = new ReplyEvent(source, command, args);
		// One event object is built per call, and the same instance goes to each listener in
		// iteration order.
		for (ProtocolListener listener : (Iterable<ProtocolListener>) (Iterable) listeners) {
			listener.commandSent(event);
		}
	}

	public void fireReplyEvent(int reply, String message) {
		ReplyEvent event = new ReplyEvent(source, reply, message);
		for (ProtocolListener listener : (Iterable<ProtocolListener>) (Iterable) listeners) {
			listener.replyReceived(event);
		}
	}
	
	public int getListenerCount() {
		return listeners.getListenerCount();
	}
	

}
