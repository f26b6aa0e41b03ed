// Stand-in for Forge's ParallelDispatchEvent: a setup event whose listeners may hand work to the main thread.
package net.minecraftforge.fml.event.lifecycle;

import java.util.concurrent.CompletableFuture;

import net.minecraftforge.eventbus.api.Event;
import net.minecraftforge.fml.ModContainer;

public class ParallelDispatchEvent extends Event {
    public ParallelDispatchEvent(ModContainer container) {
    }

    /** Runs the work; the stand-in dispatches on one thread, so it runs at once, in order. */
    public CompletableFuture<Void> enqueueWork(Runnable work) {
        work.run();
        return CompletableFuture.completedFuture(null);
    }
}
