// Stand-in for Minecraft's Heightmap (the game is the host and is not served).
package net.minecraft.world.level.levelgen;

public final class Heightmap {
    private Heightmap() {}

    public enum Types { MOTION_BLOCKING_NO_LEAVES }
}
