// Stand-in for Forge's ParallelDispatchEvent: a setup event whose listeners may hand work to the main thread.
package net.minecraftforge.fml.event.lifecycle;

import java.util.concurrent.CompletableFuture;

import net.minecraftforge.eventbus.api.Event;
import net.minecraftforge.fml.ModContainer;

public class ParallelDispatchEvent extends Event {
    private final ModContainer container;

    public ParallelDispatchEvent(ModContainer container) {
        this.container = container;
    }

    public ModContainer getContainer() {
        return container;
    }

    /** Runs the work; the stand-in dispatches on one thread, so it runs at once, in order. */
    public CompletableFuture<Void> enqueueWork(Runnable work) {
        work.run();
        return CompletableFuture.completedFuture(null);
    }
}
