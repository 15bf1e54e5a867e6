// Stand-in for Minecraft's Font (the game is the host and is not served): a monospaced AWT font,
// six pixels a character, nine a line, as the game's font.
package net.minecraft.client.gui;

import java.awt.FontMetrics;
import java.awt.image.BufferedImage;

public class Font {
    static final java.awt.Font AWT = new java.awt.Font(java.awt.Font.MONOSPACED, java.awt.Font.PLAIN, 10);
    private static final FontMetrics METRICS =
            new BufferedImage(1, 1, BufferedImage.TYPE_INT_ARGB).createGraphics().getFontMetrics(AWT);

    /** lineHeight */
    public final int f_92710_ = 9;

    /** width(text) */
    public int m_92895_(String text) { return METRICS.stringWidth(text); }
}
