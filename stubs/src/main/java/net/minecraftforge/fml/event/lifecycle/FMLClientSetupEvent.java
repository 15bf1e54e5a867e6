// Stand-in for Forge's FMLClientSetupEvent (not served by the registries this project reaches): work
// enqueued here runs on the loader's main thread after the event is dispatched.
package net.minecraftforge.fml.event.lifecycle;

import java.util.concurrent.CompletableFuture;
import java.util.concurrent.Executor;

import net.minecraftforge.eventbus.api.Event;

public class FMLClientSetupEvent extends Event {
    private final Executor mainThread;

    public FMLClientSetupEvent(Executor mainThread) { this.mainThread = mainThread; }

    public CompletableFuture<Void> enqueueWork(Runnable work) { return CompletableFuture.runAsync(work, mainThread); }
}
