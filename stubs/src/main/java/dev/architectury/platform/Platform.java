// Stand-in for Architectury's Platform (not served by the registries this project reaches): the game
// folder and the side, both chosen by the host that starts the game.
package dev.architectury.platform;

import java.nio.file.Path;

import dev.architectury.utils.Env;

public final class Platform {
    private static Path gameFolder = Path.of("run");
    private static Env environment = Env.CLIENT;

    private Platform() {}

    public static void init(Path gameDir, Env env) {
        gameFolder = gameDir;
        environment = env;
    }

    public static Path getGameFolder() { return gameFolder; }

    public static Path getConfigFolder() { return gameFolder.resolve("config"); }

    public static Env getEnvironment() { return environment; }
}
