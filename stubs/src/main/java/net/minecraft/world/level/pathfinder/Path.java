// Stand-in for Minecraft's Path (the game is the host and is not served): nodes a mob walks in turn.
package net.minecraft.world.level.pathfinder;

import java.util.List;

import net.minecraft.core.BlockPos;

public final class Path {
    private final List<BlockPos> nodes;
    private final BlockPos target;
    private int nextNode;

    public Path(List<BlockPos> nodes, BlockPos target) { this.nodes = nodes; this.target = target; }

    public boolean isDone() { return nextNode >= nodes.size(); }

    public BlockPos getNextNodePos() { return nodes.get(nextNode); }

    public void advance() { nextNode++; }

    public BlockPos getTarget() { return target; }
}
