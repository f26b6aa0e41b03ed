// Stand-in for Forge's Event: the base of every bus event, with its cancel state.
package net.minecraftforge.eventbus.api;

public class Event {
    private boolean canceled;

    public Event() {
    }

    /** Whether this event's class (or a superclass) is marked {@link Cancelable}. */
    public boolean isCancelable() {
        for (Class<?> c = getClass(); c != null && c != Object.class; c = c.getSuperclass()) {
            if (c.isAnnotationPresent(Cancelable.class)) {
                return true;
            }
        }
        return false;
    }

    public boolean isCanceled() {
        return canceled;
    }

    public void setCanceled(boolean cancel) {
        if (!isCancelable()) {
            throw new UnsupportedOperationException(
                    "Attempted to call Event#setCanceled() on a non-cancelable event of type: "
                            + getClass().getName());
        }
        canceled = cancel;
    }
}
