/*
 * Wraps a text component so that a scroll pane scrolls it only vertically. It reports that it
 * tracks the viewport width but not its height, so the text is laid out at the viewport's width
 * and grows downward. Preferred size and scroll increments come straight from the wrapped text
 * component.
 */
package com.zendeno.frontend.profiling;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.Rectangle;

import javax.swing.JPanel;
import javax.swing.Scrollable;
import javax.swing.text.JTextComponent;

class ScrollableTextPanel extends JPanel implements Scrollable {
    private JTextComponent textComponent;

    final TemplateSettingsEditor owner;

    public ScrollableTextPanel(TemplateSettingsEditor owner, JTextComponent textComponent) {
        super(new BorderLayout());
        this.owner = owner;
        this.textComponent = textComponent;
        add(textComponent, BorderLayout.CENTER);
    }

    /**
     * false lets the panel become taller than the viewport, which is what produces vertical
     * scrolling.
     */
    @Override
    public boolean getScrollableTracksViewportHeight() {
        return false;
    }

    /**
     * true keeps the panel as wide as the viewport, so the text is fitted to the visible width.
     */
    @Override
    public boolean getScrollableTracksViewportWidth() {
        return true;
    }

    @Override
    public Dimension getPreferredScrollableViewportSize() {
        return textComponent.getPreferredSize();
    }

    @Override
    public int getScrollableBlockIncrement(Rectangle visibleRect, int orientation, int direction) {
        return textComponent.getScrollableBlockIncrement(visibleRect, orientation, direction);
    }

    @Override
    public int getScrollableUnitIncrement(Rectangle visibleRect, int orientation, int direction) {
        return textComponent.getScrollableUnitIncrement(visibleRect, orientation, direction);
    }
}
