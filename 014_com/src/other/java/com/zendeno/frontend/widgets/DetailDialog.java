/*
 * A non-modal dialog that shows the text of a selected element and, optionally, a DetailView below
 * it. The text goes in one of three card panels: plain wrapping, non-wrapping, or a script stack
 * trace with part of each frame greyed. showDetails does its work on the event dispatch thread. It
 * switches cards and sets text only when the format or the text changes. It keeps one view per
 * provider key and swaps views only when the key changes, and a null provider removes the view.
 * The panels share AbstractTextPanel, which keeps the last text for comparison, applies optional
 * styling and scrolls back to the top.
 */
package com.zendeno.frontend.widgets;

import com.welneria.framework.gui.ScrollPaneUtils;
import com.welneria.framework.gui.SwingLafUtils;
import com.welneria.framework.gui.WindowState;
import com.welneria.framework.gui.text.WrapTextPane;
import com.zendeno.frontend.IconLoader;
import com.zendeno.frontend.j.b.xhr.XhrStringNode;
import com.zendeno.frontend.views.ProfilerWindow;
import com.zendeno.frontend.tree.action.TreeTextSource;

import java.awt.BorderLayout;
import java.awt.CardLayout;
import java.awt.Component;
import java.awt.Dialog;
import java.awt.EventQueue;
import java.awt.Rectangle;
import java.util.EnumMap;
import java.util.HashMap;
import java.util.Map;
import java.util.Objects;
import java.util.regex.Matcher;

import javax.swing.Icon;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextPane;
import javax.swing.ScrollPaneConstants;
import javax.swing.UIManager;
import javax.swing.text.SimpleAttributeSet;
import javax.swing.text.StyleConstants;
import javax.swing.text.StyledDocument;

import net.miginfocom.swing.MigLayout;

public class DetailDialog extends DialogHolder {
    
    public static final Icon windowIcon = IconLoader.loadIcon("window_view_16.png");
    
    private static final int WIDTH = 520;
    private static final int HEIGHT = 350;
    
    private JPanel cardPanel;
    private CardLayout cardLayout;
    /**
     * Format of the visible card; null until createContent shows PLAIN.
     */
    private TreeTextSource.Format2 currentType;
    /**
     * One panel per format, added to cardPanel under the format's name so cardLayout.show can find
     * it by that name.
     */
    private EnumMap<TreeTextSource.Format2, AbstractTextPanel> panelsByType = new EnumMap<>(TreeTextSource.Format2.class);

    private JPanel contentPanel;
    /**
     * Views created by providers, kept by key so that coming back to an earlier key reuses its
     * view.
     */
    private Map<Object, DetailView> viewsByKey = new HashMap<>();
    private Object currentKey;
    private DetailView currentView;
    
    public DetailDialog(ProfilerWindow parent) {
        super(parent);
        initPanels();
        configure();
    }
    
    @Override
    protected JComponent createContent() {
        JPanel contentPanel1 = new JPanel();
        // With wrap, each added component gets its own row: the growing card panel, then the
        // detail content panel, then the note label. hidemode 3 lets a hidden content panel take
        // no space.
        contentPanel1.setLayout(new MigLayout("insets 0, wrap, hidemode 3", "[grow]", "[grow][]"));
        cardLayout = new CardLayout();
        cardPanel = new JPanel(cardLayout);
        panelsByType.put(TreeTextSource.Format2.PLAIN, new PlainTextPanel());
        panelsByType.put(TreeTextSource.Format2.PLAIN_NO_WRAP, new NoWrapTextPanel());
        panelsByType.put(TreeTextSource.Format2.JAVA_SCRIPT_STACKTRACE, new ScriptStackTracePanel());
        for (Map.Entry<TreeTextSource.Format2, AbstractTextPanel> p : panelsByType.entrySet()) {
            cardPanel.add(p.getValue(), p.getKey().name());
        }
        contentPanel1.add(cardPanel, "grow");
        // currentType is still null here, so switchCard does not skip this first card.
        switchCard(TreeTextSource.Format2.PLAIN);
        contentPanel = new JPanel(new MigLayout("insets 0", "[grow, fill]", "[grow, fill]"));
        contentPanel1.add(contentPanel);
        JLabel l = new JLabel("This dialog is non-modal");
        l.setEnabled(false);
        contentPanel1.add(l);
        return contentPanel1;
    }
    
    @Override
    protected String getTitle() {
        return "Details for Selected Element";
    }
    
    public void showText(String text) {
        showDetails(text, TreeTextSource.Format2.PLAIN, null);
    }
    
    public void showDetails(String text, TreeTextSource.Format2 type, DetailProvider provider) {
        // All of this method's state changes run on the event dispatch thread, whatever thread the
        // caller is on.
        EventQueue.invokeLater(() -> {
            // Identical text in the same format is left alone. For example, calling showText with
            // the same string twice keeps the panel and its scroll position as they are.
            if (type != currentType || 
                    !panelsByType.get(currentType).getText().equals(text)) {
                switchCard(type);
                panelsByType.get(type).setText2(text);
            }
            if (provider != null) {
                // A view is looked up or created, refreshed and shown only when the key changes.
                // computeIfAbsent creates at most one view per key.
                if (currentKey == null || !Objects.equals(currentKey, provider.getKey())) {
                    clearView();
                    currentKey = provider.getKey();
                    DetailView view = viewsByKey.computeIfAbsent(currentKey, (key) -> provider.createView());
                    view.refresh();
                    showView(view);
                }
                // Runs on every call that has a provider, so even with an unchanged key the view
                // gets the latest provider.
                currentView.setDetail(provider);
            } else if (currentKey != null) {
                currentKey = null;
                clearView();
            }
        });
    }
    
    private void showView(DetailView view) {
        // The cast requires every DetailView that a provider creates to be a Swing Component.
        contentPanel.add((Component) view);
        contentPanel.setVisible(true);
        currentView = view;
    }
    
    private void clearView() {
        if (currentView != null) {
            contentPanel.remove((Component) currentView);
            // Hidden while empty, so with hidemode 3 the text card gets its space.
            contentPanel.setVisible(false);
            currentView = null;
        }
    }
    
    @Override
    protected int getPreferredWidth() {
        return WIDTH;
    }
    
    @Override
    protected int getPreferredHeight() {
        return HEIGHT;
    }
    
    @Override
    protected String getHelpId() {
        return "DetailDialog";
    }
    
    @Override
    protected WindowState.PlacementMode getSizePolicy() {
        return WindowState.PlacementMode.OFFSET;
    }

    private void switchCard(TreeTextSource.Format2 type) {
        // Showing a card that is already current is skipped.
        if (type == currentType) return;
        cardLayout.show(cardPanel, type.name());
        currentType = type;
    }
    
    private void configure() {
        setModal(false);
        // APPLICATION_EXCLUDE keeps this dialog from being blocked by application-modal dialogs.
        getWindow().setModalExclusionType(Dialog.ModalExclusionType.APPLICATION_EXCLUDE);
        getOkButton().setText("Close");
        // Both standard buttons end up hidden.
        getCancelButton().setVisible(false);
        getOkButton().setVisible(false);
        invalidateLayout();
        validateLayout();
    }

    private static abstract class AbstractTextPanel extends JPanel {

        /**
         * A small rectangle at the origin; scrolling it into view brings the text back to its
         * top-left corner.
         */
        private static final Rectangle scrollTarget =
                new Rectangle(0, 0, 10, 10);
        
        private JScrollPane scrollPane;
        private JTextPane textPane;
        /**
         * Last text set, which showDetails compares against; it starts empty.
         */
        private String text = "";
        
        protected AbstractTextPanel() {
            // isWrapping is called from this constructor before subclass fields exist, so
            // implementations must return a constant rather than read instance state.
            textPane = new WrapTextPane(isWrapping());
            textPane.setEditable(false);
            scrollPane = new JScrollPane(textPane);
            // Wrapping panels never scroll horizontally; non-wrapping ones show a horizontal bar
            // when lines exceed the width.
            scrollPane.setHorizontalScrollBarPolicy(isWrapping() ? 
                    ScrollPaneConstants.HORIZONTAL_SCROLLBAR_NEVER : ScrollPaneConstants.HORIZONTAL_SCROLLBAR_AS_NEEDED);
            setLayout(new BorderLayout());
            add(ScrollPaneUtils.wrap(scrollPane, textPane), BorderLayout.CENTER);
        }
        
        protected abstract boolean isWrapping();

        public String getText() {
            return text;
        }

        public void setText2(String text) {
            this.text = text;
            textPane.setText(text);
            // Styling comes after setText because it sets attributes on the text just inserted
            // into the document.
            styleText(text, textPane.getStyledDocument());
            textPane.scrollRectToVisible(scrollTarget);
            // Scrolled again from the event queue, after pending layout of the new text, so that
            // the view ends at the top.
            EventQueue.invokeLater(() -> {
                textPane.scrollRectToVisible(scrollTarget);
            });
        }
        
        /**
         * No styling by default.
         */
        protected void styleText(String text, StyledDocument doc) {}
        
    }
    
    private static class PlainTextPanel extends AbstractTextPanel {

        @Override
        protected boolean isWrapping() {
            return true;
        }
        
    }
    
    private static class NoWrapTextPanel extends AbstractTextPanel {

        @Override
        protected boolean isWrapping() {
            return false;
        }
        
    }
    
    /**
     * A non-wrapping panel that sets all text in a monospaced font and greys group 2 of each frame
     * pattern match.
     */
    private static class ScriptStackTracePanel extends NoWrapTextPanel {

	private static final SimpleAttributeSet plainAttrs = new SimpleAttributeSet();

        static {
            StyleConstants.setFontFamily(plainAttrs, "Monospaced");
	    // The font size follows the look and feel's label font.
	    StyleConstants.setFontSize(plainAttrs, UIManager.getFont("Label.font").getSize());
        }

	/**
	 * This copies plainAttrs, so it depends on the static block above having run first; static
	 * initialisers run in textual order.
	 */
	private static final SimpleAttributeSet highlightAttrs = new SimpleAttributeSet(plainAttrs);

        static {
	    StyleConstants.setForeground(highlightAttrs, SwingLafUtils.disabledForeground);
	}

        private ScriptStackTracePanel() {}
        
        @Override
        protected void styleText(String text, StyledDocument doc) {
            super.styleText(text, doc);
	    // Replace set to true resets every character to plainAttrs. The highlights below add only
	    // the colour, since replace is false, so the font stays. For example, a match whose group
	    // 2 spans 40 to 55 greys characters 40 to 54.
	    doc.setCharacterAttributes(0, text.length(), plainAttrs, true);
	    Matcher matcher = XhrStringNode.FRAME_PATTERN.matcher(text);
	    while (matcher.find()) {
                doc.setCharacterAttributes(matcher.start(2),
                        matcher.end(2) - matcher.start(2), highlightAttrs, false);
	    }
        }
    }
    
}
