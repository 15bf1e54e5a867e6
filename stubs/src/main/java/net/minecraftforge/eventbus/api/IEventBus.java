// Stand-in for Forge's IEventBus (not served by the registries this project reaches): a class registers
// its static @SubscribeEvent methods, an object its instance ones; post calls those whose parameter
// takes the event.
package net.minecraftforge.eventbus.api;

import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public interface IEventBus {
    void register(Object target);

    void post(Event event);

    static IEventBus create() {
        record Listener(Object owner, Method method) {}
        List<Listener> listeners = new CopyOnWriteArrayList<>();
        return new IEventBus() {
            @Override public void register(Object target) {
                boolean isClass = target instanceof Class<?>;
                for (Method m : (isClass ? (Class<?>) target : target.getClass()).getDeclaredMethods()) {
                    if (m.isAnnotationPresent(SubscribeEvent.class) && Modifier.isStatic(m.getModifiers()) == isClass) {
                        m.setAccessible(true);
                        listeners.add(new Listener(isClass ? null : target, m));
                    }
                }
            }

            @Override public void post(Event event) {
                for (Listener l : listeners) {
                    if (!l.method().getParameterTypes()[0].isInstance(event)) continue;
                    try {
                        l.method().invoke(l.owner(), event);
                    } catch (ReflectiveOperationException e) {
                        throw new IllegalStateException("Event listener " + l.method() + " failed", e);
                    }
                }
            }
        };
    }
}
