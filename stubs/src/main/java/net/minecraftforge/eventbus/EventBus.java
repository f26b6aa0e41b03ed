// Stand-in for Forge's EventBus: keeps listeners by event type and calls them in priority order.
package net.minecraftforge.eventbus;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.Consumer;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import net.minecraftforge.eventbus.api.Event;
import net.minecraftforge.eventbus.api.EventPriority;
import net.minecraftforge.eventbus.api.IEventBus;
import net.minecraftforge.eventbus.api.SubscribeEvent;

public class EventBus implements IEventBus {
    private static final Pattern CAST_TARGET = Pattern.compile("cannot be cast to (?:class )?([\\w.$]+)");

    /** One subscribed method or consumer; owner is what unregister removes it by. */
    private record Listener(Object owner, Class<?> type, EventPriority priority, boolean receiveCancelled,
            long order, Consumer<Event> call) {
    }

    private final String name;
    private final List<Listener> listeners = new CopyOnWriteArrayList<>();
    private long registered;

    public EventBus(String name) {
        this.name = name;
    }

    /** Registering a target that is already registered does nothing. */
    @Override
    public void register(Object target) {
        for (Listener listener : listeners) {
            if (listener.owner() == target) {
                return;
            }
        }
        boolean statics = target instanceof Class<?>;
        Class<?> type = statics ? (Class<?>) target : target.getClass();
        boolean found = false;
        for (Class<?> c = type; c != null && c != Object.class; c = c.getSuperclass()) {
            // getDeclaredMethods plus setAccessible picks up private and protected listeners too,
            // and static registration reads only the class itself; Forge's bus goes through
            // getMethods, so it sees public methods only, inherited ones included.
            for (Method method : c.getDeclaredMethods()) {
                SubscribeEvent subscribe = method.getAnnotation(SubscribeEvent.class);
                if (subscribe == null || Modifier.isStatic(method.getModifiers()) != statics) {
                    continue;
                }
                Class<?>[] params = method.getParameterTypes();
                if (params.length != 1 || !Event.class.isAssignableFrom(params[0])) {
                    throw new IllegalArgumentException("Method " + method + " has @SubscribeEvent but does not take"
                            + " exactly one Event");
                }
                method.setAccessible(true);
                Object receiver = statics ? null : target;
                add(target, params[0], subscribe.priority(), subscribe.receiveCanceled(),
                        event -> invoke(method, receiver, event));
                found = true;
            }
            if (statics) {
                break;
            }
        }
        if (!found) {
            throw new IllegalArgumentException(type.getName() + " has no @SubscribeEvent methods, but register"
                    + " was called anyway. The event bus only recognizes listener methods that have the"
                    + " @SubscribeEvent annotation." + (statics ? " (static methods of a registered class)"
                            : " (instance methods of a registered object)"));
        }
    }

    private static void invoke(Method method, Object receiver, Event event) {
        try {
            method.invoke(receiver, event);
        } catch (InvocationTargetException e) {
            Throwable cause = e.getCause();
            if (cause instanceof RuntimeException runtime) {
                throw runtime;
            }
            if (cause instanceof Error error) {
                throw error;
            }
            throw new RuntimeException(cause);
        } catch (IllegalAccessException e) {
            throw new IllegalStateException(e);
        }
    }

    @Override
    public <T extends Event> void addListener(Consumer<T> consumer) {
        addListener(EventPriority.NORMAL, false, consumer);
    }

    @Override
    @SuppressWarnings("unchecked")
    public <T extends Event> void addListener(EventPriority priority, boolean receiveCancelled, Consumer<T> consumer) {
        addListener(priority, receiveCancelled, (Class<T>) typeOf(consumer), consumer);
    }

    @Override
    @SuppressWarnings("unchecked")
    public <T extends Event> void addListener(EventPriority priority, boolean receiveCancelled, Class<T> eventType,
            Consumer<T> consumer) {
        add(consumer, eventType, priority, receiveCancelled, event -> ((Consumer<Event>) consumer).accept(event));
    }

    /**
     * The event type a listener takes. A lambda or method reference keeps no generic type at run
     * time, but its accept(Object) casts its argument to that type before any of its own code
     * runs; handing it a plain Object makes that cast fail, and the exception names the type.
     */
    @SuppressWarnings({"unchecked", "rawtypes"})
    private static Class<? extends Event> typeOf(Consumer<?> consumer) {
        try {
            ((Consumer) consumer).accept(new Object());
        } catch (ClassCastException e) {
            Matcher matcher = CAST_TARGET.matcher(String.valueOf(e.getMessage()));
            if (matcher.find()) {
                try {
                    Class<?> type = Class.forName(matcher.group(1), false, consumer.getClass().getClassLoader());
                    if (Event.class.isAssignableFrom(type)) {
                        return (Class<? extends Event>) type;
                    }
                } catch (ClassNotFoundException ignored) {
                    // falls through to the error below
                }
            }
        }
        // Forge finds the type through TypeResolver rather than a trial call, and when it cannot,
        // it throws IllegalStateException rather than IllegalArgumentException.
        throw new IllegalArgumentException("Cannot tell the event type of listener " + consumer
                + "; pass it with addListener(priority, receiveCancelled, type, listener)");
    }

    private synchronized void add(Object owner, Class<?> type, EventPriority priority, boolean receiveCancelled,
            Consumer<Event> call) {
        listeners.add(new Listener(owner, type, priority, receiveCancelled, registered++, call));
    }

    @Override
    public void unregister(Object object) {
        listeners.removeIf(listener -> listener.owner() == object);
    }

    @Override
    public boolean post(Event event) {
        List<Listener> matching = new ArrayList<>();
        for (Listener listener : listeners) {
            if (listener.type().isInstance(event)) {
                matching.add(listener);
            }
        }
        matching.sort(Comparator.comparing(Listener::priority).thenComparingLong(Listener::order));
        for (Listener listener : matching) {
            if (event.isCanceled() && !listener.receiveCancelled()) {
                continue;
            }
            listener.call().accept(event);
        }
        return event.isCanceled();
    }

    @Override
    public String toString() {
        return "EventBus[" + name + ", " + listeners.size() + " listeners]";
    }
}
