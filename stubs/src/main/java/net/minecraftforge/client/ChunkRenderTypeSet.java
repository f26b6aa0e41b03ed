// Stand-in for Forge's ChunkRenderTypeSet: the set of chunk layers a model draws in.
package net.minecraftforge.client;

import java.util.Arrays;
import java.util.Collections;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.Set;

import net.minecraft.client.renderer.RenderType;

public final class ChunkRenderTypeSet implements Iterable<RenderType> {
    private static final ChunkRenderTypeSet NONE = new ChunkRenderTypeSet(Set.of());

    private final Set<RenderType> types;

    private ChunkRenderTypeSet(Set<RenderType> types) {
        this.types = types;
    }

    /** No layers. */
    public static ChunkRenderTypeSet none() {
        return NONE;
    }

    /** The layers given. */
    public static ChunkRenderTypeSet of(RenderType... types) {
        // Any render type is taken and kept in the order given. Forge's set takes only chunk
        // layers, rejecting others, and iterates them in chunk-layer order.
        return new ChunkRenderTypeSet(Collections.unmodifiableSet(new LinkedHashSet<>(Arrays.asList(types))));
    }

    /** Every layer of any of the sets. */
    public static ChunkRenderTypeSet union(ChunkRenderTypeSet... sets) {
        Set<RenderType> all = new LinkedHashSet<>();
        for (ChunkRenderTypeSet set : sets) {
            all.addAll(set.types);
        }
        return new ChunkRenderTypeSet(Collections.unmodifiableSet(all));
    }

    @Override
    public Iterator<RenderType> iterator() {
        return types.iterator();
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof ChunkRenderTypeSet other && other.types.equals(types);
    }

    @Override
    public int hashCode() {
        return types.hashCode();
    }

    @Override
    public String toString() {
        return types.toString();
    }
}
