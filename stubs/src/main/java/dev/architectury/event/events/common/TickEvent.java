// Stand-in for Architectury's TickEvent (not served by the registries this project reaches).
package dev.architectury.event.events.common;

import dev.architectury.event.Event;

import net.minecraft.server.MinecraftServer;

public interface TickEvent {
    Event<Server> SERVER_PRE = new Event<>();
    Event<Server> SERVER_POST = new Event<>();

    interface Server {
        void tick(MinecraftServer server);
    }
}
