// Stand-in for the commercial JIDE class of this name (com.jidesoft.marker), written only with the members this project calls.
package com.jidesoft.marker;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Rectangle;
import java.util.HashMap;
import java.util.Map;
import javax.swing.JComponent;
import javax.swing.JPanel;

/**
 * A narrow column beside a text component: the {@link MarkerEye} on top shows the overall state,
 * and below it every marker of the {@link MarkerModel} is drawn in the color registered for its
 * type, at the height of its place in the text.
 */
public class MarkerArea extends JPanel {
    public static final Color DEFAULT_ERROR_COLOR = new Color(0xE53935);
    public static final Color DEFAULT_WARNING_COLOR = new Color(0xF9A825);
    public static final int MODE_OK = 0;
    public static final int MODE_WARNING = 100;
    public static final int MODE_ERROR = 200;
    private final JComponent owner;
    private MarkerModel markerModel;
    private final Map<Integer, Color> colors = new HashMap<>();
    private final MarkerEye markerEye = new MarkerEye(this);
    private final DefaultMarkerStripePainter stripePainter = new DefaultMarkerStripePainter();
    private int mode = MODE_OK;
    private boolean inspecting;

    public MarkerArea(JComponent owner) {
        this(owner, new MarkerModel());
    }

    public MarkerArea(JComponent owner, MarkerModel model) {
        super(new BorderLayout());
        this.owner = owner;
        registerMarkerColor(0, DEFAULT_ERROR_COLOR);
        registerMarkerColor(1, DEFAULT_WARNING_COLOR);
        markerEye.setPreferredSize(new Dimension(14, 14));
        add(markerEye, BorderLayout.NORTH);
        add(new JComponent() {
            @Override
            protected void paintComponent(Graphics g) {
                stripePainter.paint(MarkerArea.this, g, new Rectangle(0, 0, getWidth(), getHeight()));
            }
        }, BorderLayout.CENTER);
        setMarkerModel(model);
        setPreferredSize(new Dimension(14, 50));
    }

    public JComponent getOwnerComponent() {
        return owner;
    }

    public MarkerModel getMarkerModel() {
        return markerModel;
    }

    public void setMarkerModel(MarkerModel model) {
        this.markerModel = model;
        model.addListener(() -> {
            repaint();
            if (owner != null) {
                owner.repaint();
            }
        });
        repaint();
    }

    public void registerMarkerColor(int type, Color color) {
        colors.put(type, color);
        repaint();
    }

    public Color getMarkerColor(int type) {
        return colors.get(type);
    }

    public MarkerEye getMarkerEye() {
        return markerEye;
    }

    public int getMode() {
        return mode;
    }

    /** The overall state shown by the eye: {@link #MODE_OK}, {@link #MODE_WARNING} or {@link #MODE_ERROR}. */
    public void setMode(int mode) {
        this.mode = mode;
        markerEye.repaint();
    }

    public boolean isInspecting() {
        return inspecting;
    }

    /** Whether an inspection is running (the eye shows it). */
    public void setInspecting(boolean inspecting) {
        this.inspecting = inspecting;
        markerEye.repaint();
    }

    /** Length of the marked text; the owner's text length where it is a text component. */
    protected int getTotalLength() {
        if (owner instanceof javax.swing.text.JTextComponent) {
            return ((javax.swing.text.JTextComponent) owner).getDocument().getLength();
        }
        return 1;
    }

    /** Position used to place an offset along the area (0 .. total length). */
    protected int positionOf(int offset) {
        return offset;
    }
}
