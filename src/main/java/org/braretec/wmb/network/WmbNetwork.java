/*
 * Carries the region TPS heatmap and single-region detail between client and server over four
 * custom channels. A client calls requestHeatmap or requestRegionDetail; the server receiver reads
 * the fields, drops requests from non-operators, and through the server's executor looks up the
 * level, exports the data from RegionalTpsService and sends it back encoded. Client receivers
 * decode on arrival and hand the result to HeatmapScreen on the client's executor. Each encode and
 * decode pair must handle exactly the same fields in the same order, since nothing in the byte
 * stream marks field boundaries.
 */
package org.braretec.wmb.network;

import dev.architectury.networking.NetworkManager;
import dev.architectury.utils.Env;
import dev.architectury.utils.EnvExecutor;

import io.netty.buffer.Unpooled;

import java.nio.charset.StandardCharsets;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.core.registries.Registries;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.level.Level;

import org.braretec.wmb.client.HeatmapScreen;
import org.braretec.wmb.client.WmbClient;
import org.braretec.wmb.regional.RegionalTpsService;

public final class WmbNetwork {
    /**
     * Request channels end in _req and each is answered on its partner: heatmap_req on
     * HEATMAP_S2C, region_detail_req on REGION_DETAIL_S2C.
     */
    public static final ResourceLocation HEATMAP_S2C = new ResourceLocation("wmb", "heatmap");
    public static final ResourceLocation HEATMAP_REQ_C2S = new ResourceLocation("wmb", "heatmap_req");
    public static final ResourceLocation REGION_DETAIL_C2S = new ResourceLocation("wmb", "region_detail_req");
    public static final ResourceLocation REGION_DETAIL_S2C = new ResourceLocation("wmb", "region_detail");

    private WmbNetwork() {}

    /**
     * Server receivers are registered in every environment, client receivers only when running in
     * the client environment.
     */
    public static void init() {
        // Client-side receivers
        EnvExecutor.runInEnv(Env.CLIENT, () -> () -> registerClientReceivers());

        // Server-side receivers
        NetworkManager.registerReceiver(NetworkManager.Side.C2S, REGION_DETAIL_C2S, (buf, ctx) -> {
            // Read order mirrors requestRegionDetail: dim string, then rx, then rz.
            String dim = readString(buf);
            int rx = buf.m_130242_();
            int rz = buf.m_130242_();
            var sp = (ServerPlayer) ctx.getPlayer();
            // Diagnostics go to operators only, as the /wmb commands do (permission level 2).
            if (sp == null || sp.f_8924_ == null || !sp.m_20310_(2)) return;
            // Level lookup, export and reply run through sp.f_8924_.execute rather than in this
            // callback, using the values captured above.
            sp.f_8924_.execute(() -> {
                ServerLevel lvl = getServerLevelByDim(sp, dim);
                // An unknown or malformed dimension id ends the request with no reply.
                if (lvl == null) return;
                RegionalTpsService.RegionDetail det = RegionalTpsService.exportRegionDetail(lvl, dim, rx, rz);
                FriendlyByteBuf out = new FriendlyByteBuf(Unpooled.buffer());
                encodeRegionDetail(out, det);
                NetworkManager.sendToPlayer(sp, REGION_DETAIL_S2C, out);
            });
        });
        NetworkManager.registerReceiver(NetworkManager.Side.C2S, HEATMAP_REQ_C2S, (buf, ctx) -> {
            String dim = readString(buf);
            int originRx = buf.m_130242_();
            int originRz = buf.m_130242_();
            int size = buf.m_130242_();
            var sp = (ServerPlayer) ctx.getPlayer();
            // Diagnostics go to operators only, as the /wmb commands do (permission level 2).
            if (sp == null || sp.f_8924_ == null || !sp.m_20310_(2)) return;
            sp.f_8924_.execute(() -> {
                ServerLevel lvl = getServerLevelByDim(sp, dim);
                if (lvl == null) return;
                RegionalTpsService.Heatmap hm = RegionalTpsService.exportHeatmapByOrigin(lvl, dim, originRx, originRz, size);
                FriendlyByteBuf out = new FriendlyByteBuf(Unpooled.buffer());
                encodeHeatmap(out, hm);
                NetworkManager.sendToPlayer(sp, HEATMAP_S2C, out);
            });
        });
    }

    /**
     * Both handlers decode on the receiving thread and touch client state only inside
     * Minecraft.m_91087_().execute. A heatmap is always stored, then updates an open HeatmapScreen
     * or opens a new one; region detail is dropped unless HeatmapScreen is the current screen.
     */
    private static void registerClientReceivers() {
        NetworkManager.registerReceiver(NetworkManager.Side.S2C, HEATMAP_S2C, (buf, ctx) -> {
            RegionalTpsService.Heatmap hm = decodeHeatmap(buf);
            Minecraft.m_91087_().execute(() -> {
                WmbClient.setLastHeatmap(hm);
                Screen s = Minecraft.m_91087_().f_91080_;
                if (s instanceof HeatmapScreen hs) {
                    hs.setHeatmap(hm);
                } else {
                    HeatmapScreen.open(hm);
                }
            });
        });

        NetworkManager.registerReceiver(NetworkManager.Side.S2C, REGION_DETAIL_S2C, (buf, ctx) -> {
            RegionalTpsService.RegionDetail det = decodeRegionDetail(buf);
            Minecraft.m_91087_().execute(() -> {
                Screen s = Minecraft.m_91087_().f_91080_;
                if (s instanceof HeatmapScreen hs) {
                    hs.onRegionDetail(det);
                }
            });
        });
    }

    /**
     * Pushes a heatmap without a request, on the same channel and encoding as a requested one, so
     * the client stores and shows it the same way.
     */
    public static void sendHeatmap(ServerPlayer player, RegionalTpsService.Heatmap hm) {
        FriendlyByteBuf buf = new FriendlyByteBuf(Unpooled.buffer());
        encodeHeatmap(buf, hm);
        NetworkManager.sendToPlayer(player, HEATMAP_S2C, buf);
    }

    /**
     * Write order must match the REGION_DETAIL_C2S receiver: dim, rx, rz.
     */
    public static void requestRegionDetail(String dim, int rx, int rz) {
        FriendlyByteBuf buf = new FriendlyByteBuf(Unpooled.buffer());
        writeString(buf, dim);
        buf.m_130130_(rx);
        buf.m_130130_(rz);
        NetworkManager.sendToServer(REGION_DETAIL_C2S, buf);
    }

    /**
     * Same order the heatmap_req receiver reads: dim, origin rx, origin rz, size.
     */
    public static void requestHeatmap(String dim, int originRx, int originRz, int size) {
        FriendlyByteBuf buf = new FriendlyByteBuf(Unpooled.buffer());
        writeString(buf, dim);
        buf.m_130130_(originRx); buf.m_130130_(originRz); buf.m_130130_(size);
        NetworkManager.sendToServer(HEATMAP_REQ_C2S, buf);
    }

    /**
     * Layout: dim, origin rx and rz, size, the tick as a long, globalTPS as a double, then size
     * times size cells row by row. Per-cell doubles are narrowed to float, so the client sees only
     * float precision.
     */
    private static void encodeHeatmap(FriendlyByteBuf buf, RegionalTpsService.Heatmap hm) {
        writeString(buf, hm.dim);
        buf.m_130130_(hm.originRx); buf.m_130130_(hm.originRz);
        buf.m_130130_(hm.size); buf.m_130103_(hm.tick);
        buf.writeDouble(hm.globalTPS);
        for (int r = 0; r < hm.size; r++) {
            for (int c = 0; c < hm.size; c++) {
                buf.writeFloat((float) hm.avgMs[r][c]);
                buf.writeFloat((float) hm.avgMem[r][c]);
                buf.m_130130_(hm.multiplier[r][c]);
                buf.m_130130_(hm.playerCount[r][c]);
                // Priority travels as its enum ordinal; the decoder turns out-of-range values into
                // NORMAL.
                buf.m_130130_(hm.priority[r][c].ordinal());
            }
        }
    }

    private static RegionalTpsService.Heatmap decodeHeatmap(FriendlyByteBuf buf) {
        String dim = readString(buf);
        int originRx = buf.m_130242_(); int originRz = buf.m_130242_();
        int size = buf.m_130242_(); long tick = buf.m_130258_();
        double globalTPS = buf.readDouble();
        // each cell holds two floats and three var-ints of at least one byte
        if (size < 0 || (long) size * size * 11L > buf.readableBytes()) {
            throw new IndexOutOfBoundsException("Heatmap size " + size + " exceeds readable bytes " + buf.readableBytes());
        }
        double[][] avgMs = new double[size][size];
        double[][] avgMem = new double[size][size];
        int[][] mul = new int[size][size];
        int[][] players = new int[size][size];
        RegionalTpsService.RegionStats.RegionPriority[][] priority = new RegionalTpsService.RegionStats.RegionPriority[size][size];
        for (int r = 0; r < size; r++) {
            for (int c = 0; c < size; c++) {
                avgMs[r][c] = buf.readFloat();
                avgMem[r][c] = buf.readFloat();
                mul[r][c] = buf.m_130242_();
                players[r][c] = buf.m_130242_();
                int prioOrdinal = buf.m_130242_();
                // Clamp ordinal bounds
                RegionalTpsService.RegionStats.RegionPriority[] values = RegionalTpsService.RegionStats.RegionPriority.values();
                if (prioOrdinal < 0 || prioOrdinal >= values.length) {
                    prioOrdinal = RegionalTpsService.RegionStats.RegionPriority.NORMAL.ordinal();
                }
                priority[r][c] = values[prioOrdinal];
            }
        }
        // The constructor takes tick and globalTPS last, although they come before the cells on
        // the wire.
        return new RegionalTpsService.Heatmap(dim, originRx, originRz, size, avgMs, avgMem, mul, players, priority, tick, globalTPS);
    }

    /**
     * Fixed fields first, then three length-prefixed histories, then entity and mob counts, the
     * priority ordinal, the emergency flag and the consecutive good and bad tick counts.
     */
    private static void encodeRegionDetail(FriendlyByteBuf buf, RegionalTpsService.RegionDetail d) {
        writeString(buf, d.dim);
        buf.m_130130_(d.rx); buf.m_130130_(d.rz);
        buf.writeFloat((float) d.avgMs);
        buf.writeFloat((float) d.avgMem);
        buf.m_130130_(d.multiplier);
        buf.m_130130_(d.targetMultiplier);
        buf.m_130130_(d.lastActiveTicks);
        buf.m_130130_(d.lastBeCount);
        buf.m_130130_(d.lastSchedTickCount);
        buf.m_130130_(d.lastRedstoneUpdates);
        buf.m_130103_(d.tick);
        // histories
        buf.m_130130_(d.msHistory.length);
        for (double v : d.msHistory) buf.writeFloat((float) v);
        buf.m_130130_(d.memHistory.length);
        for (double v : d.memHistory) buf.writeFloat((float) v);
        buf.m_130130_(d.playerHistory.length);
        for (int v : d.playerHistory) buf.m_130130_(v);
        buf.m_130130_(d.entityCount);
        buf.m_130130_(d.mobCount);
        buf.m_130130_(d.priority.ordinal());
        buf.writeBoolean(d.emergencyMode);
        buf.m_130130_(d.consecutiveGoodTicks);
        buf.m_130130_(d.consecutiveBadTicks);
    }

    /**
     * Reads fields in exactly the order encodeRegionDetail writes them; one read out of place
     * would shift every later field.
     */
    private static RegionalTpsService.RegionDetail decodeRegionDetail(FriendlyByteBuf buf) {
        String dim = readString(buf);
        int rx = buf.m_130242_(); int rz = buf.m_130242_();
        double avgMs = buf.readFloat();
        double avgMem = buf.readFloat();
        int mul = buf.m_130242_();
        int targetMul = buf.m_130242_();
        int active = buf.m_130242_();
        int be = buf.m_130242_();
        int sched = buf.m_130242_();
        int red = buf.m_130242_();
        long tick = buf.m_130258_();
        // Each history length is checked against the bytes left at its minimum element size, 4 for
        // floats and 1 for var-ints, so 10 float entries need at least 40 readable bytes.
        int nMs = readCount(buf, 4);
        double[] msHist = new double[nMs];
        for (int i = 0; i < nMs; i++) msHist[i] = buf.readFloat();
        int nMem = readCount(buf, 4);
        double[] memHist = new double[nMem];
        for (int i = 0; i < nMem; i++) memHist[i] = buf.readFloat();
        int nPlayers = readCount(buf, 1);
        int[] playerHist = new int[nPlayers];
        for (int i = 0; i < nPlayers; i++) playerHist[i] = buf.m_130242_();
        int ent = buf.m_130242_();
        int mob = buf.m_130242_();
        int prioOrdinal = buf.m_130242_();
        RegionalTpsService.RegionStats.RegionPriority[] values = RegionalTpsService.RegionStats.RegionPriority.values();
        if (prioOrdinal < 0 || prioOrdinal >= values.length) prioOrdinal = RegionalTpsService.RegionStats.RegionPriority.NORMAL.ordinal();
        RegionalTpsService.RegionStats.RegionPriority priority = values[prioOrdinal];
        boolean emergency = buf.readBoolean();
        int good = buf.m_130242_(); int bad = buf.m_130242_();
        return new RegionalTpsService.RegionDetail(dim, rx, rz, avgMs, avgMem, mul, targetMul, active, be, sched, red, tick, msHist, memHist, playerHist, ent, mob, priority, emergency, good, bad);
    }

    /**
     * The prefix is the UTF-8 byte count, not the character count: "é" writes length 2 followed by
     * two bytes.
     */
    private static void writeString(FriendlyByteBuf buf, String s) {
        byte[] b = s.getBytes(StandardCharsets.UTF_8);
        buf.m_130130_(b.length);
        buf.writeBytes(b);
    }

    /**
     * Guards array sizes taken from the wire: a negative count, or one whose elements could not
     * fit in the remaining bytes at minBytesPerElement each, throws IndexOutOfBoundsException
     * before any allocation. The product is computed as long so it cannot overflow.
     */
    private static int readCount(FriendlyByteBuf buf, int minBytesPerElement) {
        int n = buf.m_130242_();
        if (n < 0 || (long) n * minBytesPerElement > buf.readableBytes()) {
            throw new IndexOutOfBoundsException("Length " + n + " exceeds readable bytes " + buf.readableBytes());
        }
        return n;
    }

    /**
     * The byte length is bounded by readCount before allocating; malformed UTF-8 becomes
     * replacement characters rather than an error.
     */
    private static String readString(FriendlyByteBuf buf) {
        int len = readCount(buf, 1);
        byte[] b = new byte[len];
        buf.readBytes(b);
        return new String(b, StandardCharsets.UTF_8);
    }

    /**
     * Any exception while building the id or key, such as from an invalid dimension string, is
     * turned into null, which both server receivers treat as no reply.
     */
    private static ServerLevel getServerLevelByDim(ServerPlayer sp, String dim) {
        try {
            ResourceLocation id = new ResourceLocation(dim);
            ResourceKey<Level> key = ResourceKey.m_135785_(Registries.f_256858_, id);
            return sp.f_8924_.m_129880_(key);
        } catch (Exception e) {
            return null;
        }
    }
}
