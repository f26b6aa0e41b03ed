// Stand-in for the event holder Controllable's events use: the listeners registered for one kind of event.
package com.mrcrayfish.controllable.event;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public final class Event<T> {
    private final List<T> listeners = new CopyOnWriteArrayList<>();

    public void register(T listener) {
        listeners.add(listener);
    }

    /** The listeners, in the order they were registered. */
    public List<T> listeners() {
        return List.copyOf(listeners);
    }
}
