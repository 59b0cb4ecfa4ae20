package com.welneria.framework.gui.rollover;

import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;

import javax.swing.CellRendererPane;
import javax.swing.JComponent;

/**
 * The content of a rollover popup: paints the host's renderer component at its full size.
 */
public class RolloverPainter extends JComponent {

    protected final RolloverHost host;
    /**
     * Whether the background is filled with the host's background colour before painting.
     */
    protected boolean fillBackground = true;
    /**
     * Where the renderer is painted inside the popup.
     */
    protected int offsetX;
    protected int offsetY;
    /**
     * The size of the cell the renderer stands for in the host.
     */
    protected Dimension cellSize = new Dimension();

    private final CellRendererPane rendererPane = new CellRendererPane();

    public RolloverPainter(RolloverHost host) {
        this.host = host;
        add(rendererPane);
        MouseAdapter forwarder = new MouseAdapter() {
            @Override
            public void mouseClicked(MouseEvent e) {
                host.dispatchMouseEvent(e);
            }

            @Override
            public void mousePressed(MouseEvent e) {
                host.dispatchMouseEvent(e);
            }

            @Override
            public void mouseReleased(MouseEvent e) {
                host.dispatchMouseEvent(e);
            }

            @Override
            public void mouseMoved(MouseEvent e) {
                host.dispatchMouseEvent(e);
            }

            @Override
            public void mouseExited(MouseEvent e) {
                host.dispatchMouseEvent(e);
            }

            @Override
            public void mouseWheelMoved(java.awt.event.MouseWheelEvent e) {
                host.dispatchMouseEvent(e);
            }
        };
        addMouseListener(forwarder);
        addMouseMotionListener(forwarder);
        addMouseWheelListener(forwarder);
    }

    public void setCellSize(Dimension cellSize) {
        this.cellSize = cellSize;
    }

    /**
     * Paints what lies under the renderer; nothing here.
     */
    protected void paintUnderlay(Graphics g) {
    }

    @Override
    protected void paintComponent(Graphics g) {
        if (fillBackground) {
            Color background = host.getBackgroundColor();
            if (background != null) {
                g.setColor(background);
                g.fillRect(0, 0, getWidth(), getHeight());
            }
        }
        paintUnderlay(g);
        Component renderer = host.getRendererComponent();
        if (renderer != null) {
            rendererPane.paintComponent(g, renderer, this, offsetX, offsetY,
                    getWidth() - offsetX, getHeight() - offsetY, true);
        }
    }
}
