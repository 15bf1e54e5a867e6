// Stand-in for Minecraft's PlayerList (the game is the host and is not served).
package net.minecraft.server.players;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;

public class PlayerList {
    private final List<ServerPlayer> players = new ArrayList<>();

    public void placeNewPlayer(ServerPlayer player, ServerLevel level) {
        players.add(player);
        level.m_7967_(player);
    }

    /** getPlayers() */
    public List<ServerPlayer> m_11314_() { return players; }

    /** getViewDistance() */
    public int m_11312_() { return 10; }

    /** getPlayer(uuid) */
    public ServerPlayer m_11259_(UUID id) {
        for (ServerPlayer p : players) if (p.m_20148_().equals(id)) return p;
        return null;
    }
}
