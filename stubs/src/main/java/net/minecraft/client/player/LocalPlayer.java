// Stand-in for Minecraft's LocalPlayer (the game is the host and is not served): the client's player;
// the messages it is shown go to the given HUD output.
package net.minecraft.client.player;

import java.util.UUID;
import java.util.function.Consumer;

import net.minecraft.network.chat.Component;

public class LocalPlayer {
    private final UUID uuid;
    private final Consumer<String> hud;

    public LocalPlayer(UUID uuid, Consumer<String> hud) {
        this.uuid = uuid;
        this.hud = hud;
    }

    public UUID getUUID() { return uuid; }

    /** displayClientMessage(message, actionBar) */
    public void m_5661_(Component message, boolean actionBar) {
        hud.accept((actionBar ? "[action bar] " : "[chat] ") + message.getString());
    }
}
