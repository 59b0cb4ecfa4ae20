/*
 * Wraps a scroll pane that holds a text component in an overlay, which shows a small panel of
 * buttons at its lower right corner while the pointer is over the text or the buttons.
 * installOverlay builds the buttons through createOverlayPanel and sets the overlay insets from
 * the current scroll bars. It shares one mouse listener across the text component, the panel and
 * each button, so moving between them keeps the overlay up. Any viewport change, such as
 * scrolling, hides the overlay until the pointer enters again.
 */
package com.welneria.framework.gui;

import com.welneria.framework.gui.components.HighlightColors;
import com.welneria.framework.gui.components.SearchableTextComponent;
import com.welneria.framework.gui.components.TextSearchSupport;
import com.jidesoft.swing.DefaultOverlayable;
import com.jidesoft.swing.JideButton;

import java.awt.Component;
import java.awt.Insets;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.Toolkit;
import java.awt.datatransfer.StringSelection;
import java.awt.event.ActionListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;

import javax.swing.Icon;
import javax.swing.JPanel;
import javax.swing.JScrollBar;
import javax.swing.JScrollPane;
import javax.swing.JViewport;
import javax.swing.ScrollPaneConstants;
import javax.swing.SwingConstants;
import javax.swing.SwingUtilities;
import javax.swing.text.JTextComponent;
import javax.swing.text.SimpleAttributeSet;
import javax.swing.text.StyleConstants;

import net.miginfocom.swing.MigLayout;

/**
 * Provides some support for overlay scroll panels.
 */
public  class OverlayScrollSupport
{
    /**
     * Attribute set carrying the highlight foreground and background colors, filled once by the
     * static block below.
     */
    private static final SimpleAttributeSet highlightAttributes;

    static {
        highlightAttributes = new SimpleAttributeSet();
        StyleConstants.setForeground(highlightAttributes, HighlightColors.FOREGROUND);
        StyleConstants.setBackground(highlightAttributes, HighlightColors.BACKGROUND);
    }

    /**
     * Wraps the scroll pane in an overlayable that shows a panel of buttons
     * in the lower right corner while the mouse is over the text component.
     */
    public static DefaultOverlayable installOverlay(final JScrollPane scrollPanel, final JTextComponent textComponent) {
        final JPanel overlayButtons = createOverlayPanel(textComponent);
        final DefaultOverlayable overlayable = new DefaultOverlayable(scrollPanel, overlayButtons, SwingConstants.SOUTH_EAST);
        updateOverlayInsets(overlayable, scrollPanel); // Initial setting.
        overlayable.setOpaque(false);
        // The overlay starts hidden. Its insets are computed again on each mouse enter, because
        // scroll bar visibility can change after installation.
        overlayable.setOverlayVisible(false);

        MouseAdapter listener = new MouseAdapter() {

            @Override
            public void mouseEntered(MouseEvent e) {
                // Update the insets for the current scrollbar visibility before showing the overlay.
                updateOverlayInsets(overlayable, scrollPanel);
                overlayable.setOverlayVisible(true);
            }

            @Override
            public void mouseExited(MouseEvent e) {
                JViewport viewport = scrollPanel.getViewport();
                Rectangle r = new Rectangle(0, 0, viewport.getWidth(), viewport.getHeight());
                // The exit point is converted into viewport coordinates, and the overlay is hidden
                // only when that point lies outside the viewport. Moving from the text onto the
                // button panel, which sits inside the viewport, therefore keeps the overlay
                // visible.
                Point p = SwingUtilities.convertPoint(e.getComponent(), e.getPoint(), viewport);
                if (!r.contains(p)) {
                    overlayable.setOverlayVisible(false);
                }
            }
        };

        // Hide the overlay whenever the view is scrolled.
        scrollPanel.getViewport().addChangeListener(
                e -> overlayable.setOverlayVisible(false)
        );
        textComponent.addMouseListener(listener);

        // The panel and each of its buttons get the same listener, so entering a button counts as
        // staying over the overlay. Only the buttons present at this point are covered.
        overlayButtons.addMouseListener(listener);
        Component[] components = overlayButtons.getComponents();
        for (Component component : components) {
            component.addMouseListener(listener);
        }

        return overlayable;
    }

    private static void updateOverlayInsets(DefaultOverlayable overlay, JScrollPane scrollPane)
    {
        // The bottom inset is -1 minus the horizontal bar height when that bar is shown and its
        // policy is not NEVER. For example, a visible 15 px bar gives -16, and a hidden one gives
        // -1. The right inset is the negated vertical bar width only when that bar is visible and
        // its policy is not as-needed; otherwise it is 0.
        final int hunit = -1;
        JScrollBar vbar = scrollPane.getVerticalScrollBar();
        JScrollBar hbar = scrollPane.getHorizontalScrollBar();

        overlay.setOverlayLocationInsets(
                new Insets(0, 0,
                        hunit - (((hbar.isVisible()) && (scrollPane.getHorizontalScrollBarPolicy() != ScrollPaneConstants.HORIZONTAL_SCROLLBAR_NEVER)) ? hbar.getHeight() : 0),
                        (((vbar.isVisible()) && (scrollPane.getVerticalScrollBarPolicy() != ScrollPaneConstants.VERTICAL_SCROLLBAR_AS_NEEDED)) ? -vbar.getWidth() : 0)));
    }

    private static JPanel createOverlayPanel(final JTextComponent textComponent)
    {
        JPanel overlayButtons = new JPanel(new MigLayout("insets 0", "[nogrid]"));
        overlayButtons.setOpaque(false);

        // The search button and its key handling are installed only for a SearchableTextComponent.
        // The copy button is always added, so the panel holds one or two buttons.
        if (textComponent instanceof SearchableTextComponent) {
            final SearchableTextComponent searchComponent = (SearchableTextComponent) textComponent;
            TextSearchSupport search = new TextSearchSupport(searchComponent);
            search.install(textComponent);
            overlayButtons.add(createOverlayButton(Icons.SEARCH, "Highlight occurrences of a search term" + KeyBindings.formatKeyStroke(TextSearchSupport.SEARCH_KEY),
                                                   e -> searchComponent.showSearch()));
        }
        overlayButtons.add(createOverlayButton(CommonIcons.Copy.ICON, "Copy the entire text to the clipboard", e -> {
            // Reads the whole text at click time rather than at creation. The selection also
            // serves as its own clipboard owner.
            StringSelection selection = new StringSelection(textComponent.getText());
            Toolkit.getDefaultToolkit().getSystemClipboard().setContents(selection, selection);
        }));

        return overlayButtons;
    }

    private static JideButton createOverlayButton(Icon icon, String tooltip, ActionListener listener)
    {
        JideButton button = new JideButton(icon);
        button.setButtonStyle(2);
        button.setToolTipText(tooltip);
        button.addActionListener(listener);
        return button;
    }
}
