package com.zendeno.frontend.window;

import java.awt.Graphics;
import java.awt.image.BufferedImage;

import javax.swing.JPanel;

// Supplies graphics from an image buffer instead of the screen
class OffscreenPanel extends JPanel {
    /**
     * A fixed 100x100 buffer that only supplies graphics for measuring text and doing layout,
     * never for display.
     */
    private BufferedImage backBuffer = new BufferedImage(100, 100, BufferedImage.TYPE_INT_ARGB);

    public OffscreenPanel() {
        // Called so the panel acts as if it were shown, even though it is never placed on screen.
        addNotify();
    }

    @Override
    public Graphics getGraphics() {
        Graphics g = backBuffer.getGraphics();
        g.setFont(getFont());
        return g;
    }
}
