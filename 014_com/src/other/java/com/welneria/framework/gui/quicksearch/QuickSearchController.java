package com.welneria.framework.gui.quicksearch;

import java.awt.Component;
import java.awt.Container;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyEvent;

import javax.swing.Action;
import javax.swing.ActionMap;
import javax.swing.InputMap;
import javax.swing.JComponent;
import javax.swing.JLayeredPane;
import javax.swing.JPopupMenu;
import javax.swing.JRootPane;
import javax.swing.JScrollPane;
import javax.swing.JViewport;
import javax.swing.KeyStroke;
import javax.swing.MenuElement;
import javax.swing.RootPaneContainer;
import javax.swing.SwingUtilities;
import javax.swing.Timer;

/**
 * Drives one quick search session: owns the typed text, the search bar popup and the blink timer,
 * and forwards searches to the delegate.
 */
public class QuickSearchController implements ActionListener {

    private QuickSearchKeyListener keyHandler;
    private QuickSearchFocusListener focusListener;
    private SearchBar searchBar;
    /**
     * True if the search bar is shown above the component.
     */
    private boolean popupAbove;
    private SearchDelegate searchTarget;
    /**
     * True if we're searching right now.
     */
    private boolean active = false;
    private JRootPane rootPane;
    private JComponent component;
    /**
     * This holds all the stuff we've typed in.
     */
    private StringBuffer typedText;
    /**
     * if true, the searched text exists, if false it doesn't and will be red.
     */
    private boolean hasMatch;
    private boolean timerRunning = false;
    private Timer blinkTimer;
    private boolean blinkOn;

    public QuickSearchController(SearchDelegate searchTarget) {
        this.searchTarget = searchTarget;
        keyHandler = new QuickSearchKeyListener(this);
        focusListener = new QuickSearchFocusListener(this);
        searchBar = new SearchBar(this);
        typedText = new StringBuffer();
        // Fires every 300 ms while running; each tick flips the label colour, so one on/off cycle
        // takes 600 ms.
        blinkTimer = new Timer(300, this);
    }

    @Override
    public synchronized void actionPerformed(ActionEvent ev) {
        if (ev.getSource() == blinkTimer) {
            // A tick may still be delivered after finishSearch stopped the timer; the flag keeps
            // it from flipping the label again.
            if (!timerRunning) {
                return;
            }
            blinkOn = !blinkOn;
            searchBar.setLabelHighlight(blinkOn);
       }
    }

    public QuickSearchKeyListener getKeyHandler() {
        return keyHandler;
    }

    public SearchCriteria getSearchState() {
        SearchCriteria searchState = new SearchCriteria(
                typedText.toString(), searchBar.isMatchCase(),
                searchBar.isCamelHumps());
        return searchState;
    }

    public boolean isActive() {
        return active;
    }

    /**
     * Starts blinking the search label.
     */
    public synchronized void startBlink() {
        // Blinking only makes sense while the bar is shown; outside a session the timer is never
        // started.
        if (!active) {
            return;
        }
        timerRunning = true;
        blinkTimer.start();
    }

    /**
     * Stops blinking and shows whether the search matched.
     * @param hasMatch True if the search text was found.
     */
    public synchronized void finishSearch(boolean hasMatch) {
        // A result arriving after endSearch is dropped so it cannot recolour a hidden bar.
        if (!active) {
            return;
        }
        this.hasMatch = hasMatch;
        this.searchBar.setMatchHighlight(hasMatch);
        // Clearing the flag also lets runSearch update hasMatch again, which it skips while
        // blinking.
        timerRunning = false;
        blinkTimer.stop();
        searchBar.setLabelHighlight(false);
    }

    /**
     * Handles a key typed in the searched component.
     */
    public void onKeyTyped(KeyEvent e) {
        // Whitespace does not start a search and is not added at the
        // beginning of the search text.

        char keyChar = e.getKeyChar();
        boolean isWhitespace = Character.isWhitespace(keyChar);
        // The first non-whitespace key without its own binding opens the bar and then becomes the
        // first search character.
        if (!active) {
            // Check for a binding registered on the component. If there is
            // one, then let it do its thing and don't try to display the
            // popup.
            if (isWhitespace || hasKeyBinding(e)) {
                return;
            }
            startSearch(e);
        } else {
            // Once a session runs, every typed key belongs to the search, so the component must
            // not also process it.
            e.consume();
        }

        if (isWhitespace) {
            // Leading whitespace is dropped, e.g. typing space then "a" searches for "a", not "
            // a".
            if (typedText.length() == 0) {
                return;
            }
        }

        // Otherwise, add this letter and search
        typedText.append(keyChar);
        runSearch(QuickSearchMode.QUICKSEARCH_NORMAL);
    }

    public void appendText(String text) {
        typedText.append(text);
        runSearch(QuickSearchMode.QUICKSEARCH_NORMAL);
    }

    /**
     * Remove the last character from the search string.
     */
    private void removeLastChar() {
        if (!active) {
            return;
        }
        if (typedText.length() == 0) {
            return;
        }
        // Shortens by one char; an empty buffer returns above, so the length never goes below 0.
        typedText.setLength(typedText.length() - 1);
        runSearch(QuickSearchMode.QUICKSEARCH_NORMAL);
    }

    /**
     * Do a search for the next occurrence of the current search string.
     */
    private void searchNext() {
        if (!active) {
            return;
        }
        // Next/previous is skipped when the current text has no match, since there is nothing to
        // step from.
        if (hasMatch) {
            runSearch(QuickSearchMode.QUICKSEARCH_NEXT);
        }
    }

    /**
     * search for the previous match to the current search string.
     */
    private void searchPrevious() {
        if (!active) {
            return;
        }
        if (hasMatch) {
            runSearch(QuickSearchMode.QUICKSEARCH_PREVIOUS);
        }
    }

    public void resetMatch() {
        hasMatch = false;
        searchBar.setMatchHighlight(false);
    }

    public void refreshSearch() {
        if (!active) {
            return;
        }
        runSearch(QuickSearchMode.QUICKSEARCH_NORMAL);
    }

    /**
     * Initialize the quick search for a search.
     */
    public synchronized void startSearch(KeyEvent e) {
        // A second start while active is ignored, so the typed text and bar position are not reset
        // mid-search.
        if (active) {
            return;
        }
        // Get the component which generated the key pressed event
        JComponent comp = (JComponent)e.getSource();
        showPopup(comp);
    }

    /**
     * pops up the search bar at the correct location.
     * @param comp The component to popup the bar on.
     */
    public synchronized void showPopup(JComponent comp) {
        active = true;

        // The component needs the focus so that it keeps receiving the
        // typed keys.
        if (!comp.hasFocus()) {
            comp.requestFocus();
        }

        // The location of the component relative to the root pane.
        Point location = new Point();

        // Reset the search bar.
        searchBar.updateSize();
        // All bar state is reset before positioning, so a new session never shows the previous
        // text or colours.
        searchBar.setMatchText("");
        searchBar.setMatchHighlight(false);
        hasMatch = false;
        searchBar.setLabelHighlight(false);
        blinkOn = false;

        // We're starting a search, so make sure that we reset the typed text
        // to be blank
        typedText.setLength(0);

        // Now, we want to save our component for later.
        component = comp;

        // Save the rootpane for later.
        rootPane = (JRootPane)
                SwingUtilities.getAncestorOfClass(JRootPane.class, component);

        // Go up from the actual component to the root pane, building the
        // offsets as we go. As a shortcut, if we're on a viewport, we just
        // reset to the position of the viewport.
        Component comp2 = component;
        // Assumes the component lies under a JRootPane; otherwise the walk reaches a null parent
        // and fails.
        while (comp2 != rootPane) {
            // Inside a viewport the child's own offset is scrolled, so the sum restarts at the
            // viewport and the bar follows the visible area rather than the scrolled content.
            if (comp2 instanceof JViewport) {
                location.x = 0;
                location.y = 0;
            }
            location.x += comp2.getX();
            location.y += comp2.getY();
            comp2 = comp2.getParent();
        }

        // We're positioning the search bar at the top of our item. But, if
        // there's not enough room at the top, then we'll just position it at
        // the bottom.
        int searchHeight = searchBar.getHeight() + 2;
        // Example: component at y=40 and bar height 20 gives 40-22=18 > 0, so the bar goes above
        // at y=18.
        popupAbove = location.y - searchHeight > 0;

        if (popupAbove) {
            location.y = location.y - searchHeight;
        } else {

            // Not enough room at the top, so the bar goes below the
            // component or its enclosing scroll pane.
            JScrollPane scroll = (JScrollPane)SwingUtilities.getAncestorOfClass(
                    JScrollPane.class, component);

            int compHeight;
            // Below placement uses the scroll pane height so the bar sits under the visible area,
            // not under the full scrolled content.
            if (scroll != null) {
                compHeight = scroll.getHeight();
            } else {
                compHeight = component.getHeight();
            }
            location.y += compHeight + 2;
        }

        // AND FINALLY: add our search bar into the popup layer of the
        // rootpane's layered pane.
        JLayeredPane pane = rootPane.getLayeredPane();
        // The popup layer keeps the bar above ordinary content in the same window without a
        // separate heavyweight window.
        pane.add(searchBar, JLayeredPane.POPUP_LAYER);
        searchBar.setLocation(location);

        // Listen for focus changes of the component.
        comp.addFocusListener(focusListener);
        searchTarget.searchStarted();
    }

    public boolean isPopupAbove() {
        return popupAbove;
    }

    public void acceptHighlighted() {
        if (canAcceptHighlighted()) {
            searchTarget.selectHighlighted();
        }
    }

    public boolean canAcceptHighlighted() {
        return searchTarget.isSelectHighlightedSupported();
    }

    /**
     * Basically the opposite of startSearch - this hides the search bar and
     * removes the focus listener.
     */
    public void endSearch() {
        if (!active) {
            return;
        }
        // Cleared first so late finishSearch or blink ticks during teardown become no-ops.
        active = false;
        timerRunning = false;
        searchTarget.searchEnded();

        // Clean up - remove the FocusListener and hide the popup.
        component.removeFocusListener(focusListener);

        // Save our bounds for later.
        Rectangle rect = searchBar.getBounds();

        // And remove from the rootpane.
        JLayeredPane pane = rootPane.getLayeredPane();
        pane.remove(searchBar);
        pane.repaint(rect);
    }

    private void setOptionSelected(boolean sel) {
        if (!active) {
            return;
        }
        searchBar.setOptionsSelected(sel);
    }

    /**
     * Run the actual search on behalf of the object.
     */
    private synchronized void runSearch(QuickSearchMode mode) {
        SearchCriteria searchState = getSearchState();
        // Make sure we show our matched string in the search bar.
        searchBar.setMatchText(searchState.getText());
        boolean found = searchTarget.search(searchState, mode);
        // While the delegate still blinks, the result is left to finishSearch, which sets the
        // final colour.
        if (!timerRunning) {
            hasMatch = found;
            searchBar.setMatchHighlight(found);
        }
    }

    public boolean handleKeyPressed(KeyEvent e) {
        // The bar's own shortcuts (options, paste, toggle select) win over the navigation keys
        // below.
        if (searchBar.handleKeyEvent(e)) {
            return true;
        }
        boolean rc = true;
        switch (e.getKeyCode()) {
            case KeyEvent.VK_BACK_SPACE:
                removeLastChar();
                break;
            case KeyEvent.VK_DOWN:
                searchNext();
                break;
            case KeyEvent.VK_UP:
                searchPrevious();
                break;
            case KeyEvent.VK_F3:
                if (e.isAltDown()) {
                    startSearch(e);
                } else if (e.isShiftDown()) {
                    searchPrevious();
                } else {
                    searchNext();
                }
                break;
            case KeyEvent.VK_PAGE_DOWN:
                setOptionSelected(true);
                break;
            case KeyEvent.VK_PAGE_UP:
                setOptionSelected(false);
                break;
            case KeyEvent.VK_ESCAPE:
                endSearch();
                break;
            default:
                // An unrelated bound key closes the search and returns false so the key goes on to
                // its binding.
                if (hasKeyBinding(e)) {
                    endSearch();
                    rc = false;
                }
        }
        return rc;
    }

    /**
     * Checks to see if a key binding exists for the given key event. We will
     * look up the hierarchy for any components with any WHEN_ANCESTOR_OF
     * bindings as well as up to the RootPane for any WHEN_IN_FOCUSED_WINDOW
     * bindings.
     * @param e The key event to check.
     * @return True if we find a binding for the event and false if not.
     */
    public boolean hasKeyBinding(KeyEvent e) {
        KeyStroke stroke = KeyStroke.getKeyStrokeForEvent(e);
        // Assumes the delegate is itself a JComponent; any other delegate makes this cast fail.
        JComponent comp = (JComponent)searchTarget;

        // If the component that generated the key is binding this combo then let that
        // trigger an action rather than having the quick search bar show up.
        boolean bindingExists = e.getSource() instanceof JComponent &&
                isBound((JComponent)e.getSource(), stroke, JComponent.WHEN_FOCUSED);
        if (bindingExists) {
            return true;
        }

        // There exists a binding on the search target
        bindingExists = isBound(comp, stroke, JComponent.WHEN_FOCUSED);
        if (bindingExists) {
            return true;
        }

        // There exists a binding on some component in the chain of ancestors from comp
        // to the root of the root pane that wants a binding when it or an ancestor is
        // focused.
        bindingExists = hasAncestorBinding(comp, stroke);
        if (bindingExists) {
            return true;
        }
        RootPaneContainer root = (RootPaneContainer)SwingUtilities.getAncestorOfClass(
                RootPaneContainer.class, comp);
        if (root != null) {
            JRootPane rootPane = root.getRootPane();
            bindingExists = hasMenuBinding(rootPane.getJMenuBar(), stroke);
        }
        return bindingExists;
    }

    /**
     * Walks up above the start component in the hierarchy and looks for any with an
     * ANCESTOR_OF binding that matches the given key stroke.
     * @param start The component to start looking upwards for a binding.
     * @param stroke The key stroke for the binding.
     * @return True iff a binding is found.
     */
    private boolean hasAncestorBinding(JComponent start, KeyStroke stroke) {
        boolean bindingExists = false;
        Container ancestor = start;
        // Stops at the first Window, so bindings outside the window holding the component are
        // never considered.
        while (ancestor != null && !bindingExists && !(ancestor instanceof Window)) {
            if (ancestor instanceof JComponent) {
                bindingExists = isBound((JComponent)ancestor, stroke, JComponent.WHEN_ANCESTOR_OF_FOCUSED_COMPONENT);
                if (!bindingExists) {
                    bindingExists = isBound((JComponent)ancestor, stroke, JComponent.WHEN_IN_FOCUSED_WINDOW);
                }
            }
            ancestor = ancestor.getParent();
        }
        return bindingExists;
    }

    /**
     * Checks to see if the given component has a binding for the given key stroke.
     * @param comp The component to check.
     * @param stroke The key stroke to use.
     * @param when One of JComponent.WHEN_FOCUSED, JComponent.WHEN_ANCESTOR_OF_FOCUSED_COMPONENT,
     * or JComponent.WHEN_IN_FOCUSED_WINDOW
     * @return True iff the component has a binding for the given stroke in the given
     * condition.
     */
    private boolean isBound(JComponent comp, KeyStroke stroke, int when) {
        // Typing keys never count as bound, so they always reach the search text.
        if (isTypingKey(stroke)) {
            // a typing key should always be passed along to the quick search text area, so don't
            // acknowledge any binding that would prevent that.
            return false;
        }

        InputMap map = comp.getInputMap(when);
        ActionMap actions = comp.getActionMap();
        Object key = map.get(stroke);
        if (key == null) {
            return false;
        }
        // Bindings may point to keys without an action, e.g. "none"
        Action action = actions.get(key);
        // A key mapped to a missing or disabled action does not block the quick search.
        return action != null && action.isEnabled();
    }

    /**
     * Returns true iff the given strike represents a character that is usually typed
     * into a text item, so we don't want to prevent that typing.
     * @param stroke The stroke to check.
     * @return True iff the stroke represents a character that is usually typed into
     * a text item.
     */
    private boolean isTypingKey(KeyStroke stroke) {
        int code = stroke.getKeyCode();
        String charRep = KeyEvent.getKeyText(code);
        // A stroke counts as typing when its key text is one character or it carries a key char;
        // of the rest only space qualifies.
        if (!(charRep.length() == 1 || stroke.getKeyChar() != KeyEvent.CHAR_UNDEFINED)) {
            switch (code) {
                case KeyEvent.VK_SPACE:
                    return true;
                default:
                    return false;
            }
        }
        return true;
    }

    /**
     * Walks the menu tree looking to see if there is an accelerator for our
     * key stroke.
     * @param tree The root of the menu tree (JMenuBar.)
     * @param key The key stroke to check for.
     * @return True iff the menu bar has a binding for the given key stroke, false
     * otherwise.
     */
    private boolean hasMenuBinding(MenuElement tree, KeyStroke key) {
        if (tree == null) {
            return false;
        }
        JComponent comp = (JComponent)tree.getComponent();
        // Hidden menus are skipped, but a JPopupMenu is checked even when not showing since
        // submenu popups are normally invisible.
        if ((!comp.isVisible() && !(comp instanceof JPopupMenu)) || !comp.isEnabled()) {
            return false;
        }

        // Now we actually check our accelerator
        if (isBound(comp, key, JComponent.WHEN_IN_FOCUSED_WINDOW)) {
            return true;
        }

        // If this was a match, we wouldn't be here.
        MenuElement[] children = tree.getSubElements();
        for (MenuElement child : children) {
            boolean result = hasMenuBinding(child, key);
            if (result) {
                return true;
            }
        }

        return false;
    }
}
