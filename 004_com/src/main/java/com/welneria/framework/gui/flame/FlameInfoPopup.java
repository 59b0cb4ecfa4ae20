/*
 * Shows a popup over a TrackView with an item's text, its style runs and an optional search
 * highlight, and lets the user copy selected text. createComponents builds the styled text pane,
 * setupComponents lays it out and adds a caret listener, and showDetails then fills the pane for
 * each item, so showDetails needs both to have run first. Selecting text copies the
 * formatSelection result to the system clipboard and shows a short floating label, kept in
 * copyPopup so it can be hidden later. Mouse wheel, press and release events are converted to the
 * graph component's coordinates and passed to the graph.
 */
package com.welneria.framework.gui.flame;

import com.welneria.framework.gui.AbstractPopup;
import com.welneria.framework.gui.Messages;
import com.welneria.framework.gui.flame.TrackItem.RichText;
import com.welneria.framework.gui.flame.TrackItem.StyleRun;
import com.welneria.framework.gui.popup.FloatingLabel;
import com.welneria.framework.gui.search.SearchPattern;
import com.welneria.framework.gui.search.StyledTextPane;
import com.welneria.framework.gui.search.TextSearch;
import com.jidesoft.swing.ResizablePanel;
import com.jidesoft.swing.ResizableWindow;

import java.awt.Component;
import java.awt.Container;
import java.awt.Point;
import java.awt.Toolkit;
import java.awt.datatransfer.StringSelection;
import java.awt.event.MouseEvent;

import javax.swing.SwingUtilities;
import javax.swing.text.MutableAttributeSet;
import javax.swing.text.StyledDocument;

import net.miginfocom.swing.MigLayout;

public class FlameInfoPopup<F extends TrackItem> extends AbstractPopup {
    /**
     * Null until createComponents runs.
     */
    private StyledTextPane textPane;
    private TrackView<F> graph;
    /**
     * Label confirming a clipboard copy, or null when none is shown; hidden when new details are
     * shown or the popup hides.
     */
    private FloatingLabel copyPopup;

    public FlameInfoPopup(TrackView<F> graph) {
        super(graph.getContainer().getComponent(), true);

        this.graph = graph;
    }

    protected TrackView<F> getGraph() {
        return graph;
    }

    public void showDetails(F item, SearchPattern pattern) {
        // Removes any copy label left over from the previous item before its text is replaced.
        hideCopyPopup();

        // Build the rich text
        RichText richText = item.toRichText();
        String flameInfoText = richText.getText();
        // Emptying the pane's input attributes before setText keeps styles left at the caret from
        // the previous item off the new text; removeAttributes called with the set itself clears
        // every entry.
        MutableAttributeSet reset = textPane.getInputAttributes();
        reset.removeAttributes(reset);
        textPane.setText(flameInfoText);

        // Apply styles
        StyledDocument doc = textPane.getStyledDocument();
        // Runs are merged (replace false) onto unstyled text in list order, so a later overlapping
        // run wins for any attribute both runs set.
        for (StyleRun run : richText.getStyles()) {
            doc.setCharacterAttributes(run.getStart(), run.getLength(), run.getAttributes(), false);
        }

        // Highlight search pattern, if applicable
        if (pattern != null) {
            // TextSearch.find records a single start and length, so only that one match is
            // highlighted.
            TextSearch.SearchMatch searchResults = new TextSearch.SearchMatch();
            TextSearch.find(flameInfoText, pattern, searchResults);
            if (searchResults.isFound()) {
                doc.setCharacterAttributes(searchResults.getStart(), searchResults.getLength(),
                        StyledTextPane.HIGHLIGHT, false);
            }
        }
    }

    @Override
    protected void createComponents() {
        super.createComponents();

        textPane = new StyledTextPane(true);
        registerComponent(textPane);
    }

    @Override
    protected void setupComponents() {
        super.setupComponents();

        Container contentPane = getContentPane();
        contentPane.setLayout(new MigLayout("insets 0, wrap", "[grow]"));
        contentPane.add(textPane, "growx, wmax 450");

        // Keeps a drag selection drawn even though the popup does not take focus.
        textPane.getCaret().setSelectionVisible(true);
        textPane.addCaretListener(ev -> {
            // Mark and dot differ only when the selection is not empty.
            if (ev.getMark() != ev.getDot()) {
                String str = textPane.getSelectedText();
                StringSelection data = new StringSelection(formatSelection(str));
                Toolkit.getDefaultToolkit().getSystemClipboard().setContents(data, data);

                // Clear document selection
                textPane.select(0, 0);

                // getLocationOnScreen throws when the component is not showing. For example, a
                // popup whose top-left corner maps to (120, 40) in the graph gets its label at
                // (130, 40).
                if (isShowing()) {
                    Point p = getLocationOnScreen();
                    SwingUtilities.convertPointFromScreen(p, graph);
                    copyPopup = FloatingLabel.showAt(Messages.getString("selection.copied.to" +
                            ".clipboard.label"), graph, p.x + 10, p.y);
                }
            }
        });
    }

    @Override
    public void hidePopupImmediately(boolean dispose) {
        super.hidePopupImmediately(dispose);
        hideCopyPopup();
    }

    private void hideCopyPopup() {
        if (copyPopup != null) {
            copyPopup.hide();
            copyPopup = null;
        }
    }

    /**
     * Hook that turns the raw selected text into the string placed on the clipboard.
     */
    protected String formatSelection(String selectedText) {
        return null;
    }

    /**
     * Attach the graph's navigation mousewheel handler
     *
     * @param popup lightweight popup container
     * @return pane
     */
    @Override
    protected ResizablePanel createLightweightPopupContainer(Component popup) {
        return attachWheelForwarder(super.createLightweightPopupContainer(popup));
    }

    /**
     * Attach the graph's navigation mousewheel handler
     *
     * @param popup heavyweight popup container
     * @return window
     */
    @Override
    protected ResizableWindow createHeavyweightPopupContainer(Component popup) {
        return attachWheelForwarder(super.createHeavyweightPopupContainer(popup));
    }

    /**
     * Any wheel turn over the popup first hides it and then sends the event on to the graph.
     */
    private <T extends Component> T attachWheelForwarder(T popup) {
        popup.addMouseWheelListener(ev -> {
            hidePopup();
            forwardWheelEvent(ev);
        });
        return popup;
    }

    /**
     * Forward mousewheel events to graph
     *
     * @param ev mousewheel event
     */
    private void forwardWheelEvent(MouseEvent ev) {
        // dispatchEvent delivers the converted event to the graph component right away, on the
        // calling thread.
        graph.getContainer().getComponent().dispatchEvent(convertEvent(ev));
    }

    @Override
    protected boolean requestsFocus() {
        return false;
    }

    /**
     * Forward the press to the graph.
     *
     * @param ev event
     */
    @Override
    protected void handleMousePressed(MouseEvent ev) {
        super.handleMousePressed(ev);
        forwardPress(ev);
    }

    /**
     * Forward the release to the graph unless text has been selected.
     *
     * @param ev event
     */
    protected void handleMouseReleased(MouseEvent ev) {
        // While text is selected, the release is kept in the popup so the graph does not react to
        // it. Otherwise the event is handled as a press, passed on as a popup trigger and then
        // passed to the graph's double-click handling.
        if (textPane.getSelectedText() == null) {
            super.handleMousePressed(ev);
            forwardPress(ev);
            graph.handleDoubleClick(convertEvent(ev));
        }
    }

    /**
     * Forward mouse events to graph
     *
     * @param ev mouse event
     */
    private void forwardPress(MouseEvent ev) {
        graph.handlePopupTrigger(convertEvent(ev));
    }

    /**
     * Convert from the popup's coordinate system to the graph's
     *
     * @param ev event
     * @return converted event
     */
    private MouseEvent convertEvent(MouseEvent ev) {
        // Builds a new event whose source is the graph component and whose point is moved from the
        // source component's coordinates into the graph's.
        return SwingUtilities.convertMouseEvent(ev.getComponent(), ev, graph.getContainer().getComponent());
    }
}
