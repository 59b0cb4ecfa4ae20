/*
 * Routes mouse input on a component to hyperlinks drawn by its cell renderers. Subclasses supply
 * hitTest, which locates the container, cell bounds and renderer under the mouse, and getHitValue,
 * which describes the clicked item. A press on a link marks it active. The next release clears
 * that state. A click notifies the listener, and motion switches the cursor. The constructor
 * installs the listeners, so creating an instance is enough to wire the handler to the component.
 */
package com.welneria.framework.gui.hyperlink;

import com.jidesoft.grid.StyledTableCellRenderer;
import com.jidesoft.swing.StyledLabel;

import java.awt.Component;
import java.awt.Cursor;
import java.awt.Rectangle;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.util.List;

import javax.swing.Icon;
import javax.swing.JComponent;

import com.welneria.framework.gui.treetable.TreeTableRowRenderer;

public abstract class HyperlinkMouseHandler {

    private JComponent component;
    private HyperlinkListener2 listener;

    /**
     * Records whether the hand cursor was set, so resetCursor restores the default cursor only
     * after this handler changed it.
     */
    private boolean hovering = false;

    /**
     * The link marked active by the last press and the container it came from; both are set
     * together and cleared together on release.
     */
    private Hyperlink activeHyperlink;
    private HyperlinkContainer activeContainer;

    protected HyperlinkMouseHandler ( final JComponent component, final HyperlinkListener2 listener ) {
        this.component = component;
        this.listener = listener;
        installListeners();
    }

    protected abstract HyperlinkHit hitTest( MouseEvent e );

    protected abstract Object getHitValue( MouseEvent e );

    protected JComponent getComponent () {
        return component;
    }

    private void installListeners () {
        // the press listener goes first so it can consume events before the existing listeners see them
        final MouseListener[] mouseListeners = component.getMouseListeners();
        for ( final MouseListener l : mouseListeners ) {
            component.removeMouseListener(l);
        }

        component.addMouseListener(new HyperlinkPressListener(this));
        for ( final MouseListener l : mouseListeners ) {
            component.addMouseListener(l);
        }

        // The motion listener is simply appended; unlike the press listener, it is not moved ahead
        // of existing listeners.
        component.addMouseMotionListener(new HyperlinkMotionListener(this));
    }

    void handlePress (final MouseEvent e) {
        final Hyperlink link = findHyperlinkAt(e, true);
        if (link != null) {
            // Consuming the event lets listeners re-added after the press listener see isConsumed
            // and skip presses that landed on a link.
            e.consume();
        }
    }

    final void handleRelease (final MouseEvent e) {
        final Hyperlink link = findHyperlinkAt(e, false);
        if (link != null) {
            e.consume();
        }
    }

    final void handleClick (final MouseEvent e) {
        final Hyperlink link = findHyperlink(e);
        if (link != null) {
            // The hit value is computed when the click happens, for example the TreePath under the
            // mouse in the tree handler.
            listener.onHyperlinkEvent(new HyperlinkEvent2(component, getHitValue(e), link));
            e.consume();
        }
    }

    final void handleMove (final MouseEvent e) {
        final Hyperlink link = findHyperlink(e);
        if (link != null) {
            component.setCursor(Cursor.getPredefinedCursor(Cursor.HAND_CURSOR));
            hovering = true;
        }
        else {
            resetCursor();
        }
    }

    final void resetCursor() {
        if (hovering) {
            component.setCursor(Cursor.getDefaultCursor());
            hovering = false;
        }
    }

    private Hyperlink findHyperlink (final MouseEvent e) {
        return findHyperlinkAt(e, null);
    }

    /**
     * pressing is true on press, false on release (which clears the active hyperlink)
     * and null for plain lookups.
     */
    private Hyperlink findHyperlinkAt (final MouseEvent e, final Boolean pressing) {
        // On release, the previous active link is cleared before the hit test runs, so the active
        // state resets even when the release lands outside any link.
        if (pressing != null &&
            !pressing &&
            activeHyperlink != null &&
            activeContainer != null) {

            activeHyperlink.setActive(false);
            activeContainer.resetState();
            activeHyperlink = null;
            activeContainer = null;
        }

        final HyperlinkHit hit = hitTest(e);
        if (hit != null) {
            final Component hitComponent = hit.getComponent();
            final Rectangle hitRect = hit.getBounds();

            if (hitComponent instanceof StyledLabel) {
                final StyledLabel label = (StyledLabel)hitComponent;
                return findLabelHyperlink(label, hitRect, e, pressing, hit);
            }
            else if (hitComponent instanceof TreeTableRowRenderer) {
                final TreeTableRowRenderer rowRenderer = (TreeTableRowRenderer)hitComponent;
                for ( final Object o : rowRenderer.getRenderers() ) {
                    if (o instanceof StyledTableCellRenderer) {
                        final StyledTableCellRenderer renderer = (StyledTableCellRenderer)o;
                        // Offsets the renderer's position within the row by the row's origin. For
                        // example, a renderer at x=50 in a row at x=10 gives a cell rectangle
                        // starting at 60.
                        final Rectangle rect = new Rectangle(hitRect.x + renderer.getX(), hitRect.y + renderer.getY(),
                                                             renderer.getWidth(), renderer.getHeight());
                        final Hyperlink link = findLabelHyperlink(renderer, rect, e, pressing, hit);
                        if (link != null) {
                            return link;
                        }
                    }
                }
            }
        }
        return null;
    }

    private Hyperlink findLabelHyperlink (final StyledLabel label,
                                          final Rectangle rect,
                                          final MouseEvent e,
                                          final Boolean pressing,
                                          final HyperlinkHit hit) {
        final Icon icon = label.getIcon();
        if (icon != null) {
            // The ranges are measured from the start of the text, so the icon and gap are skipped.
            // With a 16-pixel icon, a 4-pixel gap and rect.x at 100, the text starts at 120, and a
            // mouse x of 130 gives localX 10.
            final int leftX = icon.getIconWidth() + label.getIconTextGap();
            rect.x += leftX;
            rect.width -= leftX;
        }

        // Only the x position is checked; the hit test has already chosen the row.
        final int localX = e.getX() - rect.x;

        final HyperlinkContainer container = hit.getContainer();
        final Hyperlink link = findHyperlinkAtX(container, localX);
        // Activation happens only on press and only for a link that is not already active.
        // resetState is then called so the container can refresh its appearance.
        if (link != null &&
            pressing != null &&
            pressing &&
            !link.isActive()) {
            activeHyperlink = link;
            activeContainer = container;
            link.setActive(true);
            container.resetState();
        }
        return link;
    }

    private Hyperlink findHyperlinkAtX (final HyperlinkContainer container, final int localX) {
        final List hyperlinks = container.getHyperlinks();
        if (hyperlinks != null) {
            for ( final Object o : hyperlinks ) {
                final Hyperlink l = (Hyperlink)o;
                if (l.containsX(localX)) {
                    return l;
                }
            }
        }
        return null;
    }

}
