// Stand-in for Architectury's Event (not served by the registries this project reaches): the listeners
// of one event, which the game calls in order.
package dev.architectury.event;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public final class Event<T> {
    private final List<T> listeners = new CopyOnWriteArrayList<>();

    public void register(T listener) { listeners.add(listener); }

    public List<T> listeners() { return listeners; }

    public void clearListeners() { listeners.clear(); }
}
