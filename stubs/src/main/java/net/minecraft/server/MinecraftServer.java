// Stand-in for Minecraft's MinecraftServer (the game is the host and is not served): three flat levels,
// a player list, commands, tasks run on the tick thread, and the tick with Architectury's tick events.
package net.minecraft.server;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Queue;
import java.util.concurrent.ConcurrentLinkedQueue;

import dev.architectury.event.events.common.TickEvent;

import net.minecraft.commands.Commands;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.players.PlayerList;
import net.minecraft.world.level.Level;

public class MinecraftServer {
    private final Map<ResourceKey<Level>, ServerLevel> levels = new LinkedHashMap<>();
    private final PlayerList playerList = new PlayerList();
    private final Commands commands = new Commands();
    private final Queue<Runnable> tasks = new ConcurrentLinkedQueue<>();

    public MinecraftServer() {
        for (ResourceKey<Level> key : java.util.List.of(Level.OVERWORLD, Level.NETHER, Level.END)) {
            levels.put(key, new ServerLevel(this, key));
        }
    }

    /** getAllLevels() */
    public Iterable<ServerLevel> m_129785_() { return levels.values(); }

    /** getLevel(key) */
    public ServerLevel m_129880_(ResourceKey<Level> key) { return levels.get(key); }

    public ServerLevel overworld() { return levels.get(Level.OVERWORLD); }

    /** getPlayerList() */
    public PlayerList m_6846_() { return playerList; }

    public Commands getCommands() { return commands; }

    /** Runs the task on the tick thread, between ticks. */
    public void execute(Runnable task) { tasks.add(task); }

    public void tickServer() {
        for (Runnable r; (r = tasks.poll()) != null; ) r.run();
        TickEvent.SERVER_PRE.listeners().forEach(l -> l.tick(this));
        for (ServerLevel level : levels.values()) level.tick();
        TickEvent.SERVER_POST.listeners().forEach(l -> l.tick(this));
    }
}
