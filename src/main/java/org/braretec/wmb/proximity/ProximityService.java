/*
 * Keeps, for each server level, the player positions as a list and as a grid of 128-block cells,
 * both rebuilt by update. It answers queries for the squared distance from a point to a player.
 * nearestPlayerDistSqr reads the cells in square rings around the point's cell out to radius 8,
 * and scans every player only if none of those cells held one. Queries see positions as of the
 * last update.
 */
package org.braretec.wmb.proximity;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;

public final class ProximityService {
    private static final class PlayerPos {
        final double x, y, z;
        PlayerPos(double x, double y, double z) { this.x = x; this.y = y; this.z = z; }
    }

    private static final int CELL_SIZE_BLOCKS = 128; // spatial hash grid size
    private static final class LevelState {
        final Map<Long, List<PlayerPos>> grid = new HashMap<>();
        final List<PlayerPos> allPlayers = new ArrayList<>();
        long lastUpdateSeq = 0;

        void clear() { grid.clear(); allPlayers.clear(); }
    }

    private static final Map<ResourceLocation, LevelState> STATES = new HashMap<>();
    private static long UPDATE_SEQ = 0;

    private ProximityService() {}

    public static void update(MinecraftServer server) {
        UPDATE_SEQ++;
        for (ServerLevel level : server.m_129785_()) {
            updateLevel(level);
        }
    }

    private static void updateLevel(ServerLevel level) {
        LevelState st = STATES.computeIfAbsent(level.m_46472_().m_135782_(), k -> new LevelState());
        // The state is rebuilt from scratch each update, so players who left or changed level
        // disappear from it.
        st.clear();
        st.lastUpdateSeq = UPDATE_SEQ;
        for (ServerPlayer p : level.m_6907_()) {
            double x = p.m_20185_();
            double y = p.m_20186_();
            double z = p.m_20189_();
            st.allPlayers.add(new PlayerPos(x, y, z));
            // floorDiv rounds toward negative infinity, so x = -1 falls in cell -1 rather than
            // sharing cell 0 with x = 0..127.
            int cx = Math.floorDiv((int)Math.floor(x), CELL_SIZE_BLOCKS);
            int cz = Math.floorDiv((int)Math.floor(z), CELL_SIZE_BLOCKS);
            long key = cellKey(cx, cz);
            st.grid.computeIfAbsent(key, k -> new ArrayList<>()).add(new PlayerPos(x, y, z));
        }
    }

    public static double nearestPlayerDistSqr(ServerLevel level, double x, double y, double z) {
        LevelState st = STATES.get(level.m_46472_().m_135782_());
        // With no update yet for this level, or no players in it, the result is positive infinity.
        if (st == null || st.allPlayers.isEmpty()) return Double.POSITIVE_INFINITY;
        int cx = Math.floorDiv((int)Math.floor(x), CELL_SIZE_BLOCKS);
        int cz = Math.floorDiv((int)Math.floor(z), CELL_SIZE_BLOCKS);
        double best = Double.POSITIVE_INFINITY;

        // Search expanding rings of neighboring cells: r=0 first, then r=1..N
        final int MAX_RADIUS = 8; // limit search radius; outside this, player likely far
        // All nine rings are read without stopping early, so up to 17 by 17 cells are checked on
        // each call.
        for (int r = 0; r <= MAX_RADIUS; r++) {
            int minX = cx - r, maxX = cx + r;
            int minZ = cz - r, maxZ = cz + r;
            // A static field, not a local, carries the running minimum through accumulateBest, so
            // calls must not overlap.
            lastCandidateBest = best;
            boolean foundAny = false;
            // Check only the border cells of this ring
            for (int sx = minX; sx <= maxX; sx++) {
                // top and bottom rows of this ring
                foundAny |= accumulateBest(st.grid.get(cellKey(sx, minZ)), x, y, z);
                foundAny |= accumulateBest(st.grid.get(cellKey(sx, maxZ)), x, y, z);
            }
            // The column loop skips the rows already read: ring 2 reads 5 + 5 cells across and 3 +
            // 3 down, 16 in all. At ring 0 both row reads hit the centre cell and this loop runs
            // zero times.
            for (int sz = minZ + 1; sz <= maxZ - 1; sz++) {
                foundAny |= accumulateBest(st.grid.get(cellKey(minX, sz)), x, y, z);
                foundAny |= accumulateBest(st.grid.get(cellKey(maxX, sz)), x, y, z);
            }
            if (lastCandidateBest < best) {
                best = lastCandidateBest;
            }
        }

        // Fallback: if nothing found in neighborhood, scan all players
        if (best == Double.POSITIVE_INFINITY) {
            for (PlayerPos pp : st.allPlayers) {
                double dx = pp.x - x, dy = pp.y - y, dz = pp.z - z;
                double d2 = dx*dx + dy*dy + dz*dz;
                if (d2 < best) best = d2;
            }
        }
        return best;
    }

    // helper to track best candidate while iterating a cell list
    private static double lastCandidateBest = Double.POSITIVE_INFINITY;
    private static boolean accumulateBest(List<PlayerPos> list, double x, double y, double z) {
        if (list == null || list.isEmpty()) return false;
        boolean found = false;
        for (PlayerPos pp : list) {
            found = true;
            double dx = pp.x - x, dy = pp.y - y, dz = pp.z - z;
            double d2 = dx*dx + dy*dy + dz*dz;
            if (d2 < lastCandidateBest) lastCandidateBest = d2;
        }
        return found;
    }

    private static long cellKey(int cx, int cz) {
        // cz is masked to 32 bits so a negative value does not flip the high half that holds cx.
        return ((long)cx << 32) ^ ((long)cz & 0xFFFF_FFFFL);
    }
}
