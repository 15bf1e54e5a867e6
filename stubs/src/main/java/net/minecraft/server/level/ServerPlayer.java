// Stand-in for Minecraft's ServerPlayer (the game is the host and is not served).
package net.minecraft.server.level;

import net.minecraft.server.MinecraftServer;
import net.minecraft.world.entity.player.Player;

public class ServerPlayer extends Player {
    /** server */
    public final MinecraftServer f_8924_;
    /** The op level the server gives this player's profile (0 for a player who is no operator). */
    public int permissionLevel;

    public ServerPlayer(MinecraftServer server, ServerLevel level, String name) {
        super(level, name);
        this.f_8924_ = server;
    }

    /** hasPermissions(level) */
    public boolean m_20310_(int level) { return permissionLevel >= level; }

    /** serverLevel() */
    public ServerLevel m_284548_() { return (ServerLevel) m_9236_(); }
}
