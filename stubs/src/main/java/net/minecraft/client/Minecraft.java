// Stand-in for Minecraft's client (the game is the host and is not served): the open screen, the local
// player, tasks run on the client thread, the integrated server, and the client tick event.
package net.minecraft.client;

import java.util.Queue;
import java.util.concurrent.ConcurrentLinkedQueue;

import dev.architectury.event.events.client.ClientTickEvent;

import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.server.MinecraftServer;

public class Minecraft {
    public static final int GUI_WIDTH = 640, GUI_HEIGHT = 360;
    private static Minecraft instance;
    /** screen */
    public Screen f_91080_;
    /** player */
    public LocalPlayer f_91074_;
    public final Font font = new Font();
    private final MinecraftServer singleplayerServer;
    private final Queue<Runnable> tasks = new ConcurrentLinkedQueue<>();

    public Minecraft(MinecraftServer singleplayerServer, LocalPlayer player) {
        this.singleplayerServer = singleplayerServer;
        this.f_91074_ = player;
        instance = this;
    }

    /** getInstance() */
    public static Minecraft m_91087_() { return instance; }

    public MinecraftServer getSingleplayerServer() { return singleplayerServer; }

    /** setScreen(screen) */
    public void m_91152_(Screen screen) {
        f_91080_ = screen;
        if (screen != null) screen.init(this, GUI_WIDTH, GUI_HEIGHT);
    }

    /** Runs the task on the client thread, before the next tick. */
    public void execute(Runnable task) { tasks.add(task); }

    public void tick() {
        for (Runnable r; (r = tasks.poll()) != null; ) r.run();
        ClientTickEvent.CLIENT_POST.listeners().forEach(l -> l.tick(this));
    }
}
