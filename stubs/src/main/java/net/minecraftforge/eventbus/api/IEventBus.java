// Stand-in for Forge's IEventBus: subscribes listeners and posts events to them.
package net.minecraftforge.eventbus.api;

import java.util.function.Consumer;

public interface IEventBus {
    /**
     * Subscribes the {@link SubscribeEvent} methods of a target: its static methods when the
     * target is a Class, its instance methods otherwise.
     */
    void register(Object target);

    /** Listens at normal priority; the event type is read from the listener itself. */
    <T extends Event> void addListener(Consumer<T> consumer);

    <T extends Event> void addListener(EventPriority priority, boolean receiveCancelled, Consumer<T> consumer);

    <T extends Event> void addListener(EventPriority priority, boolean receiveCancelled, Class<T> eventType,
            Consumer<T> consumer);

    /** Removes everything subscribed through this object (a class, an instance or a listener). */
    void unregister(Object object);

    /** Hands the event to its listeners; true when it ended up cancelled. */
    boolean post(Event event);
}
