package net.valroza.client;

import java.util.EventListener;

/**
 * Receives the commands a client sends and the replies it gets back.
 */
public interface ProtocolListener extends EventListener {

	void commandSent(ReplyEvent event);

	void replyReceived(ReplyEvent event);
}
