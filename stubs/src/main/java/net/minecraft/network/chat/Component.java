// Stand-in for Minecraft's chat Component (the game is the host and is not served): plain text only.
package net.minecraft.network.chat;

public final class Component {
    private final String text;

    private Component(String text) { this.text = text; }

    /** literal(String) */
    public static Component m_237113_(String text) { return new Component(text); }

    public String getString() { return text; }

    @Override public String toString() { return text; }
}
