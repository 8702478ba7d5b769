package net.valroza.client;

import java.util.EventObject;

/**
 * Event describing a command sent to the server or a reply received from it.
 */
public class ReplyEvent extends EventObject 
{
	/**
	 * Commands and replies share this event type. Listeners tell them apart by the callback that
	 * receives the event.
	 */
	public ReplyEvent(Object source, String command, String args) {
		super(source);
	}

	public ReplyEvent(Object source, int reply, String parms) {
		super(source);
	}
}
