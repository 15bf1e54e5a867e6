/*
 * Holds separate pre-tick and post-tick listener lists and calls each listener, in registration
 * order, with the mob passed to firePre or firePost. Firing happens only when a caller invokes one
 * of those two methods. The lists are copy-on-write, so a listener that registers or unregisters
 * during a fire does not disturb the loop in progress, which runs over its snapshot.
 */
package org.braretec.wmb.api.event;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.Consumer;

import net.minecraft.world.entity.Mob;

/**
 * Lightweight event bus for pre/post entity tick. Listener exceptions are swallowed.
 */
public final class WMBEntityTickEvent {
    private WMBEntityTickEvent() {}

    private static final List<Consumer<Mob>> PRE_LISTENERS = new CopyOnWriteArrayList<>();
    private static final List<Consumer<Mob>> POST_LISTENERS = new CopyOnWriteArrayList<>();

    /**
     * Null is ignored but duplicates are kept, so a listener added twice runs twice, and one
     * unregister call removes only one copy.
     */
    public static void registerPre(Consumer<Mob> listener) { if (listener != null) PRE_LISTENERS.add(listener); }
    public static void unregisterPre(Consumer<Mob> listener) { PRE_LISTENERS.remove(listener); }

    public static void registerPost(Consumer<Mob> listener) { if (listener != null) POST_LISTENERS.add(listener); }
    public static void unregisterPost(Consumer<Mob> listener) { POST_LISTENERS.remove(listener); }

    public static void firePre(Mob mob) {
        for (Consumer<Mob> c : PRE_LISTENERS) {
            try { c.accept(mob); } catch (Throwable ignored) {}
        }
    }

    public static void firePost(Mob mob) {
        for (Consumer<Mob> c : POST_LISTENERS) {
            try { c.accept(mob); } catch (Throwable ignored) {}
        }
    }
}
