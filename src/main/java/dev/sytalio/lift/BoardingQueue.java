package dev.sytalio.lift;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

/**
 * Who is waiting at a station, and since when.
 * <p>
 * Riders are taken in arrival order, and a rider has to have been waiting at
 * least {@link #MIN_WAIT} ticks before being taken.
 * <p>
 * Pure so the rules behind boarding can be tested without a world.
 */
public final class BoardingQueue {

    /** How long someone must have been waiting before they are taken. */
    public static final int MIN_WAIT = 10;

    /** Arrival time of everyone currently waiting, in order of arrival. */
    private final Map<UUID, Long> since = new LinkedHashMap<>();

    /**
     * Reconcile the queue with who is actually standing at the station.
     * People are remembered from the tick they are first seen, and anyone no
     * longer there is forgotten.
     */
    public void update(List<UUID> present, long tick) {
        // Riders no longer present are dropped, so one who steps away and comes back starts
        // waiting again from the tick they return.
        since.keySet().retainAll(new HashSet<>(present));
        for (UUID rider : present) {
            // putIfAbsent keeps the first-seen tick for those already waiting, and the linked map
            // puts new arrivals at the back.
            since.putIfAbsent(rider, tick);
        }
    }

    /**
     * The longest-waiting riders, up to the number of {@code seats}, removed
     * from the queue. Riders still below the waiting time are passed over and
     * stay in the queue.
     */
    public List<UUID> take(int seats, long tick) {
        List<UUID> taken = new ArrayList<>();
        var waiting = since.entrySet().iterator();
        while (taken.size() < seats && waiting.hasNext()) {
            var next = waiting.next();
            // A rider first seen at tick 100 can be taken from tick 110.
            if (tick - next.getValue() >= MIN_WAIT) {
                taken.add(next.getKey());
                // Removing through the iterator avoids a ConcurrentModificationException. Riders
                // passed over keep their place.
                waiting.remove();
            }
        }
        return taken;
    }
}
