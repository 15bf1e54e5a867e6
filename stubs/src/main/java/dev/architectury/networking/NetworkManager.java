// Stand-in for Architectury's NetworkManager (not served by the registries this project reaches): an
// in-process loopback between the client and its integrated server. A packet's written bytes are
// copied and handed to the receiver registered for its id on the other side.
package dev.architectury.networking;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import io.netty.buffer.Unpooled;

import net.minecraft.client.Minecraft;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.player.Player;

public final class NetworkManager {
    public enum Side { S2C, C2S }

    @FunctionalInterface
    public interface NetworkReceiver {
        void receive(FriendlyByteBuf buf, PacketContext context);
    }

    public interface PacketContext {
        Player getPlayer();
    }

    private static final Map<Side, Map<ResourceLocation, NetworkReceiver>> RECEIVERS = new ConcurrentHashMap<>();

    private NetworkManager() {}

    public static void registerReceiver(Side side, ResourceLocation id, NetworkReceiver receiver) {
        RECEIVERS.computeIfAbsent(side, s -> new ConcurrentHashMap<>()).put(id, receiver);
    }

    public static void clearReceivers() { RECEIVERS.clear(); }

    public static void sendToPlayer(ServerPlayer player, ResourceLocation id, FriendlyByteBuf buf) {
        Minecraft client = Minecraft.m_91087_();
        // Drops the packet unless the player is the local client's, where Architectury sends it
        // over that player's connection.
        if (client == null || client.f_91074_ == null || !client.f_91074_.getUUID().equals(player.m_20148_())) return;
        // The context's player is null here, where Architectury's client-side context gives the
        // client's player.
        deliver(Side.S2C, id, buf, null);
    }

    public static void sendToServer(ResourceLocation id, FriendlyByteBuf buf) {
        Minecraft client = Minecraft.m_91087_();
        ServerPlayer player = client.getSingleplayerServer().m_6846_().m_11259_(client.f_91074_.getUUID());
        deliver(Side.C2S, id, buf, player);
    }

    private static void deliver(Side side, ResourceLocation id, FriendlyByteBuf buf, Player player) {
        NetworkReceiver receiver = RECEIVERS.getOrDefault(side, Map.of()).get(id);
        if (receiver == null) {
            System.err.println("[network] no " + side + " receiver for " + id);
            return;
        }
        try {
            receiver.receive(new FriendlyByteBuf(Unpooled.copiedBuffer(buf)), () -> player);
        } catch (RuntimeException e) {
            System.err.println("[network] " + side + " packet " + id + " failed: " + e);
        }
    }
}
