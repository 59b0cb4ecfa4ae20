/*
 * A scroll pane without scroll bars or mouse-wheel scrolling that sizes itself to its view. It
 * listens for the view's resizes and sets its own height to its preferred height, which it derives
 * by copying the view's preferred size onto the viewport.
 */
package com.welneria.framework.gui;

import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.event.ComponentEvent;
import java.awt.event.ComponentListener;
import java.awt.event.MouseWheelListener;

import javax.swing.BorderFactory;
import javax.swing.JScrollPane;
import javax.swing.JViewport;

public class AutoSizeScrollPane extends JScrollPane implements ComponentListener {
    public AutoSizeScrollPane() {
        super();
        setUpScrollPane();
    }

    public AutoSizeScrollPane(Component view) {
        super(view);
        setUpScrollPane();
    }

    public AutoSizeScrollPane(Component view, int vsbPolicy, int hsbPolicy) {
        super(view, vsbPolicy, hsbPolicy);
        setUpScrollPane();
    }

    public AutoSizeScrollPane(int vsbPolicy, int hsbPolicy) {
        super(vsbPolicy, hsbPolicy);
        setUpScrollPane();
    }

    private void setUpScrollPane() {
        setBorder(BorderFactory.createLineBorder(Color.GRAY));
        
        setHorizontalScrollBarPolicy(HORIZONTAL_SCROLLBAR_NEVER);
        setVerticalScrollBarPolicy(VERTICAL_SCROLLBAR_NEVER);
        getViewport().getView().addComponentListener(this);
        removeWheelListeners();
    }

    private void removeWheelListeners() {
        for (MouseWheelListener listener : getMouseWheelListeners()) {
            removeMouseWheelListener(listener);
        }
    }

    @Override
    public void updateUI() {
        super.updateUI();
        // updateUI can install a new UI that adds its own wheel listener, so the listeners are
        // removed again after every look-and-feel change.
        removeWheelListeners();
    }
    
    @Override
    public void componentResized(ComponentEvent e) {
        // Keeps the current width and takes only the height from getPreferredSize, so the pane
        // grows or shrinks vertically with its view.
        setSize(getSize().width, getPreferredSize().height);
    }

    @Override
    public void componentMoved(ComponentEvent e) {}

    @Override
    public void componentShown(ComponentEvent e) {}

    @Override
    public void componentHidden(ComponentEvent e) {}

    @Override
    public Dimension getPreferredSize() {
        Dimension d;
        
        JViewport viewport = getViewport();
        Component view = viewport.getView();
        
        // Keep both the prefs of the viewport and of the AutoSizePane the same.
        d = view.getPreferredSize();
        // Copying the view's preferred size onto the viewport lets super.getPreferredSize, which
        // adds the border and insets, report a size that fits the whole view.
        viewport.setPreferredSize(d);
        
        // Call back to super to work as usual now.
        d = super.getPreferredSize();
        
        return d;
    }
}
