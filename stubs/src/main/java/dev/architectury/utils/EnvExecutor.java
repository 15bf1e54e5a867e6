// Stand-in for Architectury's EnvExecutor (not served by the registries this project reaches).
package dev.architectury.utils;

import java.util.function.Supplier;

import dev.architectury.platform.Platform;

public final class EnvExecutor {
    private EnvExecutor() {}

    public static void runInEnv(Env env, Supplier<Runnable> task) {
        if (Platform.getEnvironment() == env) task.get().run();
    }
}
