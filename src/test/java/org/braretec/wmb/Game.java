package org.braretec.wmb;

import java.nio.file.Files;
import java.nio.file.Path;

import org.braretec.host.HostExample;

import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.Mob;

/** Test helpers over the host example: start the game with the mod loaded, place mobs. */
public final class Game {
    private Game() {}

    public static HostExample forge(Path gameDir) throws Exception {
        return new HostExample(HostExample.Loader.FORGE, gameDir);
    }

    /** Starts the game with this wmb.toml in place; the mod fills in the missing keys. */
    public static HostExample forge(Path gameDir, String toml) throws Exception {
        Files.createDirectories(gameDir.resolve("config"));
        Files.writeString(gameDir.resolve("config/wmb.toml"), toml);
        return forge(gameDir);
    }

    public static Mob spawn(HostExample host, EntityType<? extends Mob> type, double x, double z) {
        Mob mob = type.m_20615_(host.server.overworld());
        mob.setPos(x, 64, z);
        host.server.overworld().m_7967_(mob);
        return mob;
    }
}
