package dev.sytalio.common.cat;

import java.util.HashMap;
import java.util.Map;

import javax.annotation.Nullable;

import net.minecraft.core.BlockPos;

/**
 * What a groomer has been turned away from, kept per column and expiring by
 * itself after a few seconds.
 */
final class CatRefusals {
    /**
     * Lower than any real surface height, so a top equal to this means the column is closed rather
     * than limited.
     */
    static final int SHUT = Integer.MIN_VALUE;
    private static final int FOR = 100;

    private record Refusal(int top, long until) {}

    private final Map<Long, Refusal> columns = new HashMap<>();
    private long now;

    void tick() {
        now++;
        // Expired entries are only swept every FOR ticks; top() checks the expiry itself, so an
        // entry left between sweeps is never returned.
        if (now % FOR == 0) {
            columns.values().removeIf(refusal -> refusal.until() <= now);
        }
    }

    void clear() {
        columns.clear();
    }

    void shut(BlockPos column) {
        limit(column, SHUT);
    }

    void limit(BlockPos column, int top) {
        columns.put(key(column), new Refusal(top, now + FOR));
    }

    @Nullable
    Integer top(BlockPos column) {
        Refusal refusal = columns.get(key(column));
        return refusal != null && refusal.until() > now ? refusal.top() : null;
    }

    /** One key per column, whatever its height. */
    static private long key(BlockPos column) {
        // Height is set to 0 so every block in a column shares one key.
        return BlockPos.m_121882_(column.m_123341_(), 0, column.m_123343_());
    }
}
