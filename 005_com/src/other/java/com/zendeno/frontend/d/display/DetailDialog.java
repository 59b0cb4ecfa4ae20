/*
 * Non-modal utility window that shows detail text for an element and can show an extra DetailView
 * below it. showContentInView queues each update on the event thread. There a CardLayout switches
 * among a wrapping pane, a non-wrapping pane and a JavaScript stack trace pane. The chosen pane is
 * filled from a DetailContent, and the lower view is swapped for one cached per provider key.
 * Panes rebuild their tabs only when section names change; otherwise only the text is replaced.
 */
package com.zendeno.frontend.d.display;

import com.welneria.framework.gui.ScrollPane;
import com.welneria.framework.gui.Settings;
import com.welneria.framework.gui.TextPaneDecorator;
import com.welneria.framework.gui.ThemeColors;
import com.welneria.framework.gui.WindowBoundsStore;
import com.welneria.framework.gui.quicksearch.QuickSearchTextPane;
import com.zendeno.frontend.DialogUtil;
import com.zendeno.frontend.menu.ActiveViewHolder;
import com.zendeno.frontend.FrontendMessages;
import com.zendeno.frontend.tree.action.DetailKind.DetailKindType;
import com.zendeno.frontend.advancedcpu.javascript.StackFrameTreeNode;

import java.awt.BorderLayout;
import java.awt.CardLayout;
import java.awt.Component;
import java.awt.Dialog;
import java.awt.EventQueue;
import java.awt.Rectangle;
import java.awt.Window;
import java.util.ArrayList;
import java.util.Collections;
import java.util.EnumMap;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.regex.Matcher;

import javax.swing.Icon;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTabbedPane;
import javax.swing.JTextPane;
import javax.swing.ScrollPaneConstants;
import javax.swing.UIManager;
import javax.swing.text.SimpleAttributeSet;
import javax.swing.text.StyleConstants;
import javax.swing.text.StyledDocument;

import net.miginfocom.swing.MigLayout;

public class DetailDialog extends ManagedWindow {

    public static final Icon WINDOW_VIEW_ICON = DialogUtil.loadIcon("window_view_16.png");
    private static final int WIDTH = 520;
    private static final int HEIGHT = 350;

    private CardLayout cardLayout;
    private JPanel cardPanel;
    private JPanel contentPanel;
    /**
     * Holds one pane per DetailKindType. Each enum name doubles as its CardLayout card name, which
     * switchMode relies on.
     */
    private EnumMap<DetailKindType, AbstractDetailPane> panes = new EnumMap<>(DetailKindType.class);
    /**
     * This is the key of the attached DetailView, or null when no provider view is attached.
     */
    private Object currentKey;
    private DetailView currentView;
    private DetailKindType currentMode;
    /**
     * Each view is created once per key and reused whenever that key comes back. No entry is
     * removed here.
     */
    private Map<Object, DetailView> viewsByKey = new HashMap<>();

    public DetailDialog(ActiveViewHolder activeViewHolder) {
        super(activeViewHolder);
        initialize();
        configure();
    }

    @Override
    protected JComponent createContent() {
        JPanel main = new JPanel();
        // There is one growing column, and only the first row (the cards) grows. hidemode 3 makes
        // the hidden contentPanel take no space.
        main.setLayout(new MigLayout("insets 0, wrap, hidemode 3", "[grow]", "[grow][]"));
        cardLayout = new CardLayout();
        cardPanel = new JPanel(cardLayout);

        panes.put(DetailKindType.PLAIN, new PlainDetailPane());
        panes.put(DetailKindType.PLAIN_NO_WRAP, new PlainNoWrapDetailPane());
        panes.put(DetailKindType.JAVA_SCRIPT_STACKTRACE, new JavaScriptStackTracePane());
        for (Map.Entry<DetailKindType, AbstractDetailPane> e : panes.entrySet())
            cardPanel.add(e.getValue(), e.getKey().name());
        main.add(cardPanel, "grow");

        // Starting on PLAIN keeps currentMode non-null, because showContentInView calls
        // panes.get(currentMode).getContent().
        switchMode(DetailKindType.PLAIN);

        // Holds at most one DetailView below the text, added and removed by showView and hideView.
        contentPanel = new JPanel(new MigLayout("insets 0", "[grow, fill]", "[grow, fill]"));
        main.add(contentPanel);

        JLabel label = new JLabel(FrontendMessages.getMessage("dialog.non.modal.label"));
        label.setEnabled(false);
        main.add(label);

        return main;
    }

    @Override
    protected String getTitle() {
        return FrontendMessages.getMessage("details.for.element.title");
    }

    public void showText(String text) {
        showTextInView(text, DetailKindType.PLAIN, null);
    }

    public void showContent(DetailContent content) {
        showContentInView(content, DetailKindType.PLAIN, null);
    }

    public void showTextInView(String text, DetailKindType mode, DetailProvider provider) {
        showContentInView(new DetailContent(text), mode, provider);
    }

    public void showContentInView(DetailContent content, DetailKindType mode, DetailProvider provider) {
        // All work is queued on the event thread, so callers on any thread may use this method.
        // Updates are applied in the order of the calls.
        EventQueue.invokeLater(() -> {
            // Content is replaced when the mode changes or the current pane's content differs by
            // equals. Identical content in the same mode leaves the text and scroll position
            // alone.
            if (mode != currentMode || !Objects.equals(panes.get(currentMode).getContent(), content)) {
                switchMode(mode);
                panes.get(mode).setContent(content);
            }

            if (provider != null) {
                // A view change happens only when the provider key differs from the current one,
                // and the old view is detached first. For example, two providers with equal keys
                // share one cached view, which only receives new data.
                if (currentKey == null || !Objects.equals(currentKey, provider.getKey())) {
                    hideView();
                    currentKey = provider.getKey();
                    DetailView v = viewsByKey.computeIfAbsent(currentKey, k -> provider.createView());
                    // refresh runs every time a view is attached, cached ones included.
                    v.refresh();
                    showView(v);
                }
                // The provider itself is passed as data on every call, even when the view did not
                // change.
                currentView.setData(provider);
            } else {
                // Without a provider, any attached view is removed and the key is cleared.
                if (currentKey != null) {
                    currentKey = null;
                    hideView();
                }
            }
        });
    }

    private void showView(DetailView view) {
        // DetailView implementations have to be Components; anything else throws
        // ClassCastException here.
        contentPanel.add((Component) view);
        contentPanel.setVisible(true);
        currentView = view;
    }

    private void hideView() {
        if (currentView == null)
            return;

        contentPanel.remove((Component) currentView);
        // Hiding the panel lets hidemode 3 collapse its row.
        contentPanel.setVisible(false);
        currentView = null;
    }

    @Override
    protected int getDefaultWidth() {
        return WIDTH;
    }

    @Override
    protected int getDefaultHeight() {
        return HEIGHT;
    }

    @Override
    protected String getHelpTopic() {
        return "DetailDialog";
    }

    @Override
    protected WindowBoundsStore.PlacementMode getResizeMode() {
        return WindowBoundsStore.PlacementMode.OFFSET;
    }

    @Override
    protected Window.Type getWindowType() {
        return Window.Type.UTILITY;
    }

    private void switchMode(DetailKindType mode) {
        if (mode != currentMode) {
            cardLayout.show(cardPanel, mode.name());
            currentMode = mode;

            // The layout is revalidated only once a dialog exists. During createContent, getDialog
            // may still be null.
            if (getDialog() != null)
                cardPanel.revalidate();
        }
    }

    private void configure() {
        // Non-modal, so other windows stay usable while it is open. When embedded,
        // application-modal dialogs also do not block it.
        setModal(false);

        if (isEmbedded())
            getDialog().setModalExclusionType(Dialog.ModalExclusionType.APPLICATION_EXCLUDE);

        getOkButton().setText(com.zendeno.frontend.FrontendMessages.getMessage("close.action"));
        // Both standard buttons end up hidden, including the OK button relabelled just above.
        getCancelButton().setVisible(false);
        getOkButton().setVisible(false);
    }

    @Override
    public void setVisible2(boolean visible) {
        if (visible) {
            // The layout is recomputed before each show so that sizes reflect content set while
            // the window was hidden.
            invalidateLayout();
            revalidate2();
        }
        super.setVisible2(visible);
    }

    /**
     * Shows a DetailContent as one read-only text pane per section: a single section fills the
     * panel directly, while several go into tabs. Subclasses choose wrapping and may restyle text
     * after it is set.
     */
    private static abstract class AbstractDetailPane extends JPanel {
        /**
         * Top-left rectangle used to scroll each text pane back to its start.
         */
        private static final Rectangle SCROLL_AREA = new Rectangle(0, 0, 10, 10);
        private List<JTextPane> panes = new ArrayList<>();
        private JTabbedPane tabs = new Settings();
        private DetailContent content;

        protected AbstractDetailPane() {
            setLayout(new BorderLayout());
        }

        protected abstract boolean wrapsText();

        public DetailContent getContent() {
            return content;
        }

        public void setContent(DetailContent content) {
            // Tabs are rebuilt on the first content, or when the section count or names change.
            // Otherwise the existing panes are reused with new text.
            if (!content.sameSections(this.content)) {
                buildTabs(content);
                revalidate();
            }
            this.content = content;

            // After the rebuild check, panes has one entry per section in the same order, so index
            // i is valid.
            for (int i = 0; i < content.getSections().size(); i++) {
                DetailSection section = content.getSections().get(i);
                JTextPane pane = panes.get(i);

                String text = section.getText();
                pane.setText(text);
                // Styling runs after setText because it applies attributes to the document's
                // current text.
                styleText(text, pane.getStyledDocument());

                // scroll into view
                pane.scrollRectToVisible(SCROLL_AREA);
                // The scroll is repeated after pending events so the view ends at the top even if
                // layout shifts after this call.
                EventQueue.invokeLater(() -> pane.scrollRectToVisible(SCROLL_AREA));
            }
        }

        private void buildTabs(DetailContent content) {
            // The panel itself is cleared too, since it holds either a lone section component or
            // the tab pane.
            removeAll();
            tabs.removeAll();
            panes.clear();

            for (DetailSection detailSection : content.getSections()) {
                JTextPane pane = new QuickSearchTextPane(wrapsText());
                pane.setEditable(false);
                JScrollPane pane2 = new ScrollPane(pane);
                pane2.setHorizontalScrollBarPolicy(wrapsText() ? ScrollPaneConstants.HORIZONTAL_SCROLLBAR_NEVER : ScrollPaneConstants.HORIZONTAL_SCROLLBAR_AS_NEEDED);
                tabs.addTab(detailSection.getName(), TextPaneDecorator.decorate(pane2, pane));
                panes.add(pane);
            }

            // One section skips the tab strip and adds its decorated scroll pane directly. Content
            // must have at least one section, because index 0 is read here.
            if (content.getSections().size() > 1)
                add(tabs, BorderLayout.CENTER);
            else
                add(tabs.getComponentAt(0), BorderLayout.CENTER);
        }

        protected void styleText(String text, StyledDocument document) {
            // subclasses may implement
        }
    }

    private static class PlainDetailPane extends AbstractDetailPane {
        @Override
        protected boolean wrapsText() {
            return true;
        }
    }

    private static class PlainNoWrapDetailPane extends AbstractDetailPane {
        @Override
        protected boolean wrapsText() {
            return false;
        }
    }

    private static class JavaScriptStackTracePane extends PlainNoWrapDetailPane {
        private static final SimpleAttributeSet plainStyle;
        private static final SimpleAttributeSet highlightStyle;

        static {
            plainStyle = new SimpleAttributeSet();
            // Monospaced text at the size of the look and feel's label font.
            StyleConstants.setFontFamily(plainStyle, "Monospaced");
            StyleConstants.setFontSize(plainStyle, UIManager.getFont("Label.font").getSize());

            highlightStyle = new SimpleAttributeSet(plainStyle);
            StyleConstants.setForeground(highlightStyle, ThemeColors.HIGHLIGHT);
        }

        @Override
        protected void styleText(String text, StyledDocument document) {
            super.styleText(text, document);
            // The whole text is reset to the plain style first (replace true), which drops
            // highlights from earlier text.
            document.setCharacterAttributes(0, text.length(), plainStyle, true);

            Matcher matcher = StackFrameTreeNode.FRAME_NAME_PATTERN.matcher(text);
            // Only group 2 of each match is coloured, merged onto the plain style (replace false).
            while (matcher.find())
                document.setCharacterAttributes(matcher.start(2), matcher.end(2) - matcher.start(2), highlightStyle, false);
        }
    }

    /**
     * Named text for one section or tab. Equality and hash use both name and text.
     */
    public static class DetailSection {
        private String name;
        private String text;

        public DetailSection(String name, String text) {
            this.name = name;
            // CRLF is turned into LF, so texts that differ only in line endings compare equal.
            // Null text throws here.
            this.text = text.replace("\r\n", "\n");
        }

        public String getName() {
            return name;
        }

        public String getText() {
            return text;
        }

        @Override
        public boolean equals(Object o) {
            if (this == o) return true;
            if (o == null || getClass() != o.getClass()) return false;
            DetailSection that = (DetailSection) o;
            return Objects.equals(name, that.name) &&
                    Objects.equals(text, that.text);
        }

        @Override
        public int hashCode() {
            return Objects.hash(name, text);
        }
    }

    public static class DetailContent {
        /**
         * Shared content with one unnamed, empty section.
         */
        public static final DetailContent EMPTY = new DetailContent("");

        private List<DetailSection> sections;

        public DetailContent(List<DetailSection> sections) {
            // The caller's list is stored as is, so later changes to it show through.
            this.sections = sections;
        }

        public DetailContent(String text) {
            sections = Collections.singletonList(new DetailSection("", text));
        }

        public List<DetailSection> getSections() {
            return sections;
        }

        /**
         * Compares section count and names in order and ignores texts, which decides whether panes
         * are rebuilt. For example, sections a,b against a,c gives false, while the same names
         * with other texts gives true. Null gives false.
         */
        public boolean sameSections(DetailContent other) {
            if (other == null || other.sections.size() != sections.size())
                return false;

            Iterator<DetailSection> oldSectionIterator = sections.iterator();
            Iterator<DetailSection> newSectionIterator = other.sections.iterator();
            while (oldSectionIterator.hasNext() && newSectionIterator.hasNext()) {
                DetailSection oldSection = oldSectionIterator.next();
                DetailSection newSection = newSectionIterator.next();
                if (!oldSection.getName().equals(newSection.getName()))
                    return false;
            }
            return true;
        }

        @Override
        public boolean equals(Object o) {
            if (this == o) return true;
            if (o == null || getClass() != o.getClass()) return false;
            DetailContent that = (DetailContent) o;
            // Equality covers the names and texts of all sections. showContentInView uses it to
            // skip updates that change nothing.
            return Objects.equals(sections, that.sections);
        }

        @Override
        public int hashCode() {
            return Objects.hash(sections);
        }
    }
}
