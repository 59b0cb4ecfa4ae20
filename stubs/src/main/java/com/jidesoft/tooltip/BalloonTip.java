// Stand-in for the commercial JIDE class of this name (com.jidesoft.tooltip), written only with the members this project calls.
package com.jidesoft.tooltip;

import com.jidesoft.popup.JidePopup;
import com.jidesoft.tooltip.shapes.RoundedRectangularShape;
import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Insets;
import java.awt.Point;
import java.awt.RenderingHints;
import java.awt.Shape;
import javax.swing.BorderFactory;
import javax.swing.JComponent;
import javax.swing.JPanel;
import javax.swing.SwingUtilities;
import javax.swing.UIManager;

/** A popup that shows content inside a balloon outline ({@link BalloonShape}) next to a component. */
public class BalloonTip extends JPanel {
    private final Component content;
    private BalloonShape balloonShape = new RoundedRectangularShape();
    private JidePopup popup;
    private ShadowStyle shadowStyle = new ShadowStyle();

    public BalloonTip(Component content) {
        super(new BorderLayout());
        this.content = content;
        setOpaque(false);
        add(content, BorderLayout.CENTER);
    }

    public Component getContent() {
        return content;
    }

    public BalloonShape getBalloonShape() {
        return balloonShape;
    }

    public void setBalloonShape(BalloonShape balloonShape) {
        this.balloonShape = balloonShape;
    }

    /** Size of the balloon: the content plus the shape's insets. */
    public Dimension getBalloonSize() {
        Dimension d = content.getPreferredSize();

        Insets in = balloonShape.getInsets(d);
        return new Dimension(d.width + in.left + in.right, d.height + in.top + in.bottom);
    }

    /** The shadow drawn under the balloon; null draws none. */
    public void setShadowStyle(ShadowStyle shadowStyle) {
        this.shadowStyle = shadowStyle;
        repaint();
    }

    /** Lets a subclass adjust the popup before it is shown. */
    protected void customizePopup(JidePopup popup) {
    }

    /** Shows the balloon with its hot spot at x, y of the owner. */
    public void show(Component owner, int x, int y) {
        hideBalloon();
        Dimension size = getBalloonSize();
        Insets in = balloonShape.getInsets(content.getPreferredSize());
        setBorder(BorderFactory.createEmptyBorder(in.top, in.left, in.bottom, in.right));
        popup = new JidePopup();
        popup.setOwner(owner);
        popup.getContentPane().setLayout(new BorderLayout());
        popup.getContentPane().add(this, BorderLayout.CENTER);
        popup.setPreferredSize(size);
        customizePopup(popup);
        Point hot = balloonShape.getHotSpot(size);
        Point screen = new Point(x - hot.x, y - hot.y);
        if (owner.isShowing()) {
            SwingUtilities.convertPointToScreen(screen, owner);
        }
        popup.showPopup(screen.x, screen.y);
    }

    private void hideBalloon() {
        if (popup != null) {
            popup.hidePopup();
            popup = null;
        }
    }

    /** Closes the balloon. */
    @Override
    @SuppressWarnings("deprecation")
    public void hide() {
        hideBalloon();
    }

    @Override
    protected void paintComponent(Graphics g) {
        Graphics2D g2 = (Graphics2D) g.create();
        g2.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
        Shape outline = balloonShape.createOutline(getSize(), content.getPreferredSize());
        if (shadowStyle != null) {
            Graphics2D shadow = (Graphics2D) g2.create();
            shadow.translate(shadowStyle.getOffset(), shadowStyle.getOffset());
            shadow.setColor(shadowStyle.getColor());
            shadow.fill(outline);
            shadow.dispose();
        }
        Color bg = UIManager.getColor("ToolTip.background");
        g2.setColor(bg != null ? bg : new Color(0xFFFFE1));
        g2.fill(outline);
        g2.setColor(Color.GRAY);
        g2.draw(outline);
        g2.dispose();
    }
}
