package com.welneria.framework.gui.modal;

import java.awt.Color;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.awt.event.MouseMotionListener;

import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JRootPane;
import javax.swing.SwingUtilities;

import net.miginfocom.swing.MigLayout;

/**
 * Extends JComponent to implement a glass pane that visually masks the
 * underlying frame and allows passed in content to own all of its events
 */
class GlassPane extends JComponent implements MouseListener, MouseMotionListener
{
    private JRootPane rootPane;
    /**
     * Holds the root pane's default button while the glass is shown; null if it had none.
     */
    private JButton defaultButton;
    ContentPanel content;

    /**
     * Constructor that must be passed a content JComponent (which should
     * implement the ModalTarget interface)
     *
     * @param content The user interface to display over the solid colored pane
     */
    public GlassPane(JRootPane rootPane, JComponent content)
    {
        this.rootPane = rootPane;

        // Add mouse listeners to trap and discard their events
        addMouseListener(this);
        // Having mouse listeners makes this pane receive the mouse events over it, so clicks never
        // reach the window beneath.
        addMouseMotionListener(this);

        // Use a MigLayout so that content can be centered and grow as the
        // window grows
        setLayout(new MigLayout("insets 0", "[grow]", "[grow]"));

        // Add content to the panel
        this.content = new ContentPanel(content);
        // Centered in one growing cell and never wider than 80% of the pane.
        add(this.content, "align 50% 50%, wmax 80%");
    }

    /**
     * Overridden to lay out the content again whenever the bounds of the
     * glass pane actually change.
     *
     * @param x X position of glass pane
     * @param y Y position of glass pane
     * @param width Width of glass pane
     * @param height Height of glass pane
     */
    @Override
    public void setBounds(int x, int y, int width, int height)
    {
        // Identical bounds are skipped so repeated calls do not trigger layout passes.
        if ((getX() != x) ||
            (getY() != y) ||
            (getWidth() != width) ||
            (getHeight() != height))
        {
            super.setBounds(x, y, width, height);

            // Invalidate/validate twice in a row
            invalidate();
            validate();
            invalidate();
            validate();
        }
    }

    /**
     * Overridden to paint a solid, partially transparent background
     *
     * @param g The Graphics that the glass pane should paint into
     */
    @Override
    public void paint(Graphics g)
    {
        Graphics2D g2 = (Graphics2D)g;

        // Draw a translucent black rectangle over top of the entire component
        g2.setColor(new Color(0, 0, 0, 100));
        // Alpha 100 of 255 darkens the window behind while leaving it visible.
        g2.fillRect(0, 0, getWidth(), getHeight());

        // Let all others paint too (e.g. the ContentPanel)
        super.paint(g);
    }

    // Mouse methods, all implemented as no-ops

    @Override
    public void mouseClicked(MouseEvent e){}
    @Override
    public void mousePressed(MouseEvent e){}
    @Override
    public void mouseReleased(MouseEvent e){}
    @Override
    public void mouseEntered(MouseEvent e){}
    @Override
    public void mouseExited(MouseEvent e){}
    @Override
    public void mouseDragged(MouseEvent e){}
    @Override
    public void mouseMoved(MouseEvent e){}

    /**
     * Sets the visibility and sets or removes the default button.  Overriden
     * to implement default button management
     *
     * @param visible If the component should be made visible
     */
    @Override
    public void setVisible(boolean visible)
    {
        if (visible)
        {
            // Enter would otherwise press the window's default button behind the modal content.
            suspendDefaultButton();
        }
        else
        {
            // Puts back the button saved when shown; null if there was none.
            rootPane.setDefaultButton(defaultButton);
        }
        super.setVisible(visible);
    }

    /**
     * Default button is removed but its pointer is saved for replacement later
     * on.  Focus for the glass pane's content panel is requested later on the
     * event dispatch thread.
     */
    private void suspendDefaultButton()
    {
        defaultButton = rootPane.getDefaultButton();
        rootPane.setDefaultButton(null);

        // Deferred because super.setVisible(true) has not run yet, so the content cannot take
        // focus now.
        SwingUtilities.invokeLater(new FocusRequester(this));
    }
}
