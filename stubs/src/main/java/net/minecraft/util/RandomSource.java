// Stand-in for Minecraft's RandomSource (the game is the host and is not served).
package net.minecraft.util;

import java.util.Random;

public final class RandomSource {
    private final Random random = new Random();

    /** nextInt(bound) */
    public int m_188503_(int bound) { return random.nextInt(bound); }
}
