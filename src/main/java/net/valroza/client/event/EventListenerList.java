package net.valroza.client.event;

import java.io.Serializable;
import java.util.EventListener;
import java.util.Iterator;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Listeners in the order they were added; iterating sees a snapshot, so a listener may be added
 * while an event fires.
 */
public class EventListenerList implements Iterable<EventListener>, Serializable {
	private final CopyOnWriteArrayList<EventListener> listeners = new CopyOnWriteArrayList<>();

	public int getListenerCount() {
		return listeners.size();
	}

	@Override
	public Iterator<EventListener> iterator() {
		return listeners.iterator();
	}
}
