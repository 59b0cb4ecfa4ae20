/*
 * Balloon label that floats in the root pane's layered pane rather than in its own window. show
 * sizes it to its preferred size, moves the requested point back by its hot spot, converts the
 * point from the owner's coordinates to the root pane's and adds the balloon to the palette layer.
 * hide removes it from the layered pane and repaints a rectangle computed with the owner stored by
 * show, so hide relies on a prior show. setDescription appends a heading and a description text to
 * the content panel.
 */
package com.zendeno.frontend.bookmark;

import com.welneria.framework.gui.DescriptionLabel;
import com.welneria.framework.gui.GuiUtils;
import com.welneria.framework.gui.balloon.FloatingBalloonShape;
import com.welneria.framework.gui.balloon.FloatingLabel;
import com.jidesoft.tooltip.BalloonShape;
import com.zendeno.frontend.FrontendMessages;

import java.awt.Point;
import java.awt.Rectangle;

import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JLayeredPane;
import javax.swing.JPanel;
import javax.swing.JRootPane;
import javax.swing.SwingUtilities;

public class BookmarkBalloon extends FloatingLabel
{
    private JComponent owner;

    public BookmarkBalloon(JPanel content)
    {
        super(content);
    }

    @Override
    protected void configureShape(FloatingBalloonShape shape)
    {
        super.configureShape(shape);
        // Shapes start with an offset of 4; setShapeOffset can change it later.
        shape.setOffset(4);
    }

    public FloatingBalloonShape getTypedBalloonShape()
    {
        return (FloatingBalloonShape) super.getBalloonShape();
    }

    public void setShapeOffset(int offset)
    {
        getTypedBalloonShape().setOffset(offset);
    }

    @Override
    public void hide()
    {
        // If the balloon is not under a root pane, hide does nothing.
        JRootPane rootPane = findRootPane(this);
        if (rootPane != null)
        {
            Point oldPoint = getLocation();
            rootPane.getLayeredPane().remove(this);
            Point newPoint = SwingUtilities.convertPoint(owner, oldPoint, rootPane);
            // Only a rectangle of the balloon's size at the computed point is repainted.
            rootPane.repaint(new Rectangle(newPoint, getSize()));
        }
    }

    @Override
    public boolean isVisible()
    {
        // Always reports visible, whether or not the balloon is currently in a layered pane.
        return true;
    }

    @Override
    public void show(JComponent owner, int x, int y)
    {
        this.owner = owner;

        setSize(getPreferredSize());

        Point ho = getHotSpot();
        // For example, a hot spot of (10, 20) and a request at (100, 50) put the top-left at (90,
        // 30) in owner coordinates, so the hot spot lands on the requested point.
        x -= ho.x;
        y -= ho.y;

        Point pt = new Point(x, y);
        // The owner must lie inside a root pane, because the layered pane is taken from it.
        JRootPane rootPane = findRootPane(owner);
        Point rootPoint = SwingUtilities.convertPoint(owner, pt, rootPane);
        // The palette layer sits above Swing's default layer, so the balloon draws over ordinary
        // content.
        rootPane.getLayeredPane().add(this, JLayeredPane.PALETTE_LAYER);
        setLocation(rootPoint);
    }

    private JRootPane findRootPane(JComponent owner)
    {
        return (JRootPane) SwingUtilities.getAncestorOfClass(JRootPane.class, owner);
    }

    public void setDescription(String text)
    {
        JPanel content = (JPanel) getContent();

        // Each call appends another heading and description; earlier ones stay in the panel.
        content.add(GuiUtils.styleTextField(new JLabel(FrontendMessages.getMessage("bookmark.label"))),
                    "newline unrel, wrap");
        content.add(new DescriptionLabel(text), "growx, wrap");
    }

    @Override
    public BalloonShape getBalloonShape()
    {
        // Returns the shape typed as FloatingBalloonShape.
        return getTypedBalloonShape();
    }
}
