// Stand-in for Minecraft's Screen (the game is the host and is not served): size, font, title, the
// mouse handlers (none consumes by default) and ESC, which closes it.
package net.minecraft.client.gui.screens;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.network.chat.Component;

public abstract class Screen {
    public static final int KEY_ESCAPE = 256;
    /** title */
    protected final Component f_96539_;
    /** width, height */
    public int f_96543_, f_96544_;
    /** font */
    protected Font f_96547_;
    private Minecraft minecraft;

    protected Screen(Component title) { this.f_96539_ = title; }

    public Component getTitle() { return f_96539_; }

    public final void init(Minecraft minecraft, int width, int height) {
        this.minecraft = minecraft;
        this.f_96547_ = minecraft.font;
        this.f_96543_ = width;
        this.f_96544_ = height;
        m_7856_();
    }

    /** init() */
    protected void m_7856_() {}

    /** render(graphics, mouseX, mouseY, partialTick) */
    public void m_88315_(GuiGraphics g, int mouseX, int mouseY, float partialTick) {}

    /** renderBackground(graphics): darkens the world behind */
    public void m_280273_(GuiGraphics g) { g.m_280509_(0, 0, f_96543_, f_96544_, 0xC0101010); }

    /** mouseClicked, mouseReleased, mouseDragged, mouseScrolled */
    public boolean m_6375_(double x, double y, int button) { return false; }
    public boolean m_6348_(double x, double y, int button) { return false; }
    public boolean m_7979_(double x, double y, int button, double dx, double dy) { return false; }
    public boolean m_6050_(double x, double y, double delta) { return false; }

    /** isPauseScreen() */
    public boolean m_7043_() { return true; }

    public boolean keyPressed(int key) {
        if (key != KEY_ESCAPE) return false;
        minecraft.m_91152_(null);
        return true;
    }
}
