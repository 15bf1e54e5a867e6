// Stand-in for Minecraft's PathNavigation (the game is the host and is not served). On the flat plain
// a path is the straight run of blocks to the target; each AI step walks toward the next node.
// createPath(BlockPos,int) and createPath(Entity,int) keep their plain names as Mixin targets.
package net.minecraft.world.entity.ai.navigation;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.level.pathfinder.Path;
import net.minecraft.world.phys.Vec3;

public class PathNavigation {
    private static final int MAX_NODES = 256;
    /** mob */
    protected Mob f_26494_;
    private Path path;
    private double speed;

    public PathNavigation(Mob mob) { this.f_26494_ = mob; }

    public Path createPath(BlockPos target, int accuracy) {
        BlockPos at = f_26494_.m_20183_();
        int x = at.m_123341_(), z = at.m_123343_();
        List<BlockPos> nodes = new ArrayList<>();
        while ((x != target.m_123341_() || z != target.m_123343_()) && nodes.size() < MAX_NODES) {
            x += Integer.signum(target.m_123341_() - x);
            z += Integer.signum(target.m_123343_() - z);
            nodes.add(new BlockPos(x, target.getY(), z));
        }
        return new Path(nodes, target);
    }

    public Path createPath(Entity target, int accuracy) { return createPath(target.m_20183_(), accuracy); }

    /** moveTo(x, y, z, speed) */
    public boolean m_26519_(double x, double y, double z, double speed) {
        Path p = createPath(BlockPos.containing(x, y, z), 1);
        this.path = p;
        this.speed = speed;
        return p != null;
    }

    /** getPath() */
    public Path m_26570_() { return path; }

    /** isDone() */
    public boolean m_26571_() { return path == null || path.isDone(); }

    public void tick() {
        if (m_26571_()) return;
        BlockPos node = path.getNextNodePos();
        double dx = node.m_123341_() + 0.5 - f_26494_.m_20185_();
        double dz = node.m_123343_() + 0.5 - f_26494_.m_20189_();
        double dist = Math.sqrt(dx * dx + dz * dz);
        if (dist < 0.5) {
            path.advance();
            return;
        }
        double step = Math.min(dist, 0.23 * speed);
        f_26494_.setDeltaMovement(new Vec3(dx / dist * step, 0, dz / dist * step));
    }
}
