/*
 * Runs a quick search for one SearchHost. Typed keys build a query in buffer, and each change
 * calls owner.find with a SearchMode; the outcome is shown in a SearchPopup placed above the
 * component in the root pane's popup layer. attach turns the search on and calls owner.activate.
 * detach, reached directly or through handleEscape, undoes this and calls owner.deactivate. For
 * asynchronous hosts, startBlinking and finish bracket the work: meanwhile a timer toggles the
 * popup cursor, and search leaves the match state for finish to set.
 */
package com.app.ui.cells;

import com.welneria.framework.gui.quicksearch.SearchPopup;

import java.awt.Component;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyEvent;

import javax.swing.JComponent;
import javax.swing.JLayeredPane;
import javax.swing.JRootPane;
import javax.swing.JViewport;
import javax.swing.SwingUtilities;
import javax.swing.Timer;

/**
 * Provides QuickSearch capability for selected components.
 */
public class SearchController implements ActionListener {

    private SearchKeyListener keyListener;
    private SearchFocusListener focusListener;
    private SearchPopup popup;
    private SearchHost owner;
    private boolean active = false;
    private JRootPane rootPane;
    private JComponent component;
    private StringBuffer buffer;
    private boolean matched;
    private boolean blinking = false;
    private Timer blinkTimer;
    private boolean cursorVisible;
    /**
     * A static cache of the JRootPane class, shared by all controllers.
     */
    static Class rootPaneClass;

    public SearchController(SearchHost owner) {
        this.owner = owner;
        keyListener = new SearchKeyListener(this);
        focusListener = new SearchFocusListener(this);
        buffer = new StringBuffer();
        // Fires actionPerformed every 300 ms once started.
        blinkTimer = new Timer(300, this);
    }

    /**
     * Blink the cursor when {@code SearchHost} is processing the search.
     */
    public synchronized void actionPerformed(ActionEvent event) {
        if (event.getSource() == blinkTimer && blinking) {
            cursorVisible = !cursorVisible;
            popup.setBlinkState(cursorVisible);
        }
    }

    public SearchKeyListener getKeyListener() {
        return keyListener;
    }

    public String getSearchText() {
        return buffer.toString();
    }

    public boolean isActive() {
        return active;
    }

    public synchronized void startBlinking() {
        if (!active) return;
        blinking = true;
        blinkTimer.start();
    }

    public synchronized void finish(boolean matched) {
        if (!active) return;
        this.matched = matched;
        popup.setMatchState(this.matched);
        blinking = false;
        blinkTimer.stop();
        popup.setBlinkState(false);
    }

    /**
     * Handle the typed keys to start and update the search.
     *
     * @param event The typed key event from a swing component.
     */
    public void handleTyped(KeyEvent event) {
        char ch = event.getKeyChar();
        // Whitespace cannot start a search and is not added to an empty buffer. A space while
        // inactive returns unconsumed; a space while active with an empty buffer is consumed but
        // dropped.
        boolean ignoreInitial = Character.isWhitespace(ch);
        if (!active) {
            if (ignoreInitial) return;
            // startSearch consumes the event and attaches, so the same character then becomes the
            // first one in the buffer.
            startSearch(event);
        } else {
            event.consume();
        }
        if (ignoreInitial && buffer.length() == 0) {
            return;
        }
        buffer.append(ch);
        search(SearchMode.QUICKSEARCH_NORMAL);
    }

    public void handleBackspace(KeyEvent event) {
        // On an empty buffer the backspace is left unconsumed for the component.
        if (!active || buffer.length() == 0) return;
        event.consume();
        buffer.setLength(buffer.length() - 1);
        search(SearchMode.QUICKSEARCH_NORMAL);
    }

    public void handleNextKey(KeyEvent event) {
        if (!active) return;
        event.consume();
        search(SearchMode.QUICKSEARCH_NEXT);
    }

    public void handlePreviousKey(KeyEvent event) {
        if (!active) return;
        event.consume();
        search(SearchMode.QUICKSEARCH_PREVIOUS);
    }

    public void clearMatch() {
        matched = false;
        popup.setMatchState(false);
    }

    public void refresh() {
        if (!active) return;
        search(SearchMode.QUICKSEARCH_NORMAL);
    }

    public synchronized void startSearch(KeyEvent event) {
        if (active) return;
        event.consume();
        JComponent c = (JComponent) event.getSource();
        attach(c);
    }

    public synchronized void attach(JComponent c) {
        // Set before the popup is prepared and before owner.activate runs.
        active = true;

        if (!c.hasFocus()) {
            c.requestFocus();
        }
        if (popup == null) {
            popup = new SearchPopup();
        } else {
            popup.syncSize();
            popup.setSearchText("");
            popup.setMatchState(false);
            matched = false;
            popup.setBlinkState(false);
            cursorVisible = false;
            buffer.setLength(0);
        }
        this.component = c;

        Class rpc = rootPaneClass;
        if (rpc == null) {
            rpc = new JRootPane[0].getClass().getComponentType();
            rootPaneClass = rpc;
        }
        rootPane = (JRootPane) SwingUtilities.getAncestorOfClass(rpc, component);

        // move popup into favorable location
        Point position = new Point();
        Component currentComponent = component;
        // Sums offsets up to the root pane, restarting at a JViewport so the scrolled view's
        // offset is dropped. Example: component at (0,-400) in a viewport at (5,30) gives (5,30).
        // This assumes the component lies inside a JRootPane.
        while(currentComponent != rootPane) {
            if (currentComponent instanceof JViewport) {
                position.y = 0;
                position.x = 0;
            }
            position.x += currentComponent.getX();
            position.y += currentComponent.getY();
            currentComponent = currentComponent.getParent();
        }

        int popupHeight = popup.getHeight();
        // Puts the popup's bottom 2 pixels above the component. Example: height 20 and y 30 give y
        // 8.
        position.y -= popupHeight + 2;
        rootPane.getLayeredPane().add(popup, JLayeredPane.POPUP_LAYER);
        popup.setLocation(position);

        // The listener added here is removed in detach.
        component.addFocusListener(focusListener);
        owner.activate();
    }

    public void handleEscape(KeyEvent event) {
        if (!active) return;
        event.consume();
        detach();
    }

    public void detach() {
        if (!active) return;
        // Cleared first so the handlers, which check active, ignore events while teardown runs.
        active = false;
        blinking = false;
        owner.deactivate();
        component.removeFocusListener(focusListener);
        // Bounds are read before removal so the area the popup covered can be repainted.
        Rectangle bounds = popup.getBounds();
        JLayeredPane pane = rootPane.getLayeredPane();
        pane.remove(popup);
        pane.repaint(bounds);
    }

    private synchronized void search(SearchMode direction) {
        String query = buffer.toString();
        popup.setSearchText(query);
        boolean found = owner.find(query, direction);
        // While blinking, find's return is only the async placeholder true, so the real result is
        // left for finish.
        if (!blinking) {
            matched = found;
            popup.setMatchState(matched);
        }
    }
}
