package com.welneria.framework.gui.quicksearch;

import com.welneria.framework.gui.ActionBinder;
import com.welneria.framework.gui.ComponentGroup;
import com.welneria.framework.gui.HtmlUtil;
import com.welneria.framework.gui.listedit.ThemedPanel;
import com.jidesoft.icons.JideIconsFactory;
import com.jidesoft.swing.JideButton;
import com.jidesoft.swing.JideToggleButton;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.Toolkit;
import java.awt.datatransfer.DataFlavor;
import java.awt.datatransfer.UnsupportedFlavorException;
import java.awt.event.ActionListener;
import java.awt.event.InputEvent;
import java.awt.event.KeyEvent;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;

import javax.swing.BorderFactory;
import javax.swing.ImageIcon;
import javax.swing.InputMap;
import javax.swing.JCheckBox;
import javax.swing.JLabel;
import javax.swing.KeyStroke;
import javax.swing.SwingUtilities;
import javax.swing.UIManager;

import net.miginfocom.swing.MigLayout;

/**
 * The search bar displays Quick Search messages on the component which
 * triggered the search process.
 */
public class SearchBar extends ThemedPanel {

    private static final Color BACKGROUND_COLOR = new Color(253, 254, 226);
    private static final Color FIELD_MATCH_COLOR = Color.BLACK;
    private static final Color FIELD_MISMATCH_COLOR = Color.RED;
    private static final Color LABEL_ALERT_COLOR = Color.RED;
    private static final Color LABEL_COLOR = Color.BLACK;

    private static final KeyStroke NEXT_KEY = KeyStroke.getKeyStroke(KeyEvent.VK_PAGE_DOWN, 0);
    private static final KeyStroke PREVIOUS_KEY = KeyStroke.getKeyStroke(KeyEvent.VK_PAGE_UP, 0);
    private static final KeyStroke MATCH_CASE_KEY = KeyStroke.getKeyStroke(KeyEvent.VK_M,
            InputEvent.ALT_MASK);
    private static final KeyStroke CAMEL_HUMPS_KEY = KeyStroke.getKeyStroke(KeyEvent.VK_C,
            InputEvent.ALT_MASK);
    /**
     * Computed once at class load from the look and feel then in use; a later look-and-feel change
     * is not picked up.
     */
    private static final Collection<KeyStroke> PASTE_KEYS = findPasteKeys();
    // Finds the key strokes that are bound to pasting in text fields.
    private static Collection<KeyStroke> findPasteKeys() {
        List<KeyStroke> strokes = new ArrayList<KeyStroke>();
        InputMap map = (InputMap)UIManager.get("TextField.focusInputMap");
        if (map != null) {
            KeyStroke[] arr = map.keys();
            if (arr != null) {
                for (KeyStroke key : arr) {
                    if (key == null) {
                        continue;
                    }
                    Object action = map.get(key);
                    if (action != null) {
                        // Any stroke the text-field map binds to pasting is caught, so paste in
                        // the search uses the platform's own keys.
                        if (action.equals("paste-from-clipboard")) {
                            strokes.add(key);
                        }
                    }
                }
            }
        }
        return Collections.unmodifiableCollection(strokes);
    }
    private static final KeyStroke TOGGLE_SELECT_KEY = KeyStroke.getKeyStroke(KeyEvent.VK_SPACE, InputEvent.CTRL_DOWN_MASK);
    private static final ImageIcon OPTIONS_ICON = JideIconsFactory.getImageIcon("jide/direction_down.gif");

    /**
     * When search bar is visible, this is the text stating what we're searching
     * for.
     */
    private JLabel searchLabel;

    /**
     * When search bar is visible, this is the text holding the matched text.
     */
    private JLabel matchLabel;

    /**
     * The button to hide/show the search options.
     */
    private JideButton optionsButton;

    /**
     * The checkbox for whether to match case.
     */
    private JCheckBox matchCaseBox;
    private JCheckBox camelHumpsBox;

    private QuickSearchController controller;
    private ComponentGroup helpPane;

    /**
     * Constructor taking the controller.
     */
    public SearchBar(QuickSearchController controller) {
        this.controller = controller;
        // Create the layout for the search bar.
        setLayout(new MigLayout("insets 0 2 0 2, hidemode 3", "[]", "[]0"));

        // First, create the search text label.
        searchLabel = new JLabel("Search for: ");
        searchLabel.setFont(searchLabel.getFont().deriveFont(Font.BOLD));

        // Next, create the match text label.
        matchLabel = new JLabel();

        // Now, create the options button and expand/collapse options.
        optionsButton = new JideToggleButton(OPTIONS_ICON);
        optionsButton.setButtonStyle(2);

        updateToolTip();
        optionsButton.addActionListener(e -> {
            // Height is read before the resize so an above-placed bar can be moved up by exactly
            // the growth.
            int prevh = getHeight();
            boolean sel = optionsButton.isSelected();
            matchCaseBox.setVisible(sel);
            camelHumpsBox.setVisible(sel);
            helpPane.setVisible(sel);
            setSize(getPreferredSize());
            if (controller.isPopupAbove()) {
                // Since we are anchoring the popup by the top, adjust it by the change in height
                // so that also remains anchored
                setLocation(getX(), getY() - (getHeight() - prevh));
            }
            updateToolTip();
        });

        ActionListener refresh = e -> {
            controller.refreshSearch();
        };
        matchCaseBox = createOptionBox("Match case", MATCH_CASE_KEY, refresh);
        matchCaseBox.setMnemonic(MATCH_CASE_KEY.getKeyChar());
        camelHumpsBox = createOptionBox("Use CamelHumps", CAMEL_HUMPS_KEY, refresh);
        camelHumpsBox.setSelected(true);
        // This sets the mnemonic on matchCaseBox again, overwriting the M set above; camelHumpsBox
        // itself gets none here.
        matchCaseBox.setMnemonic(CAMEL_HUMPS_KEY.getKeyChar());
        helpPane = new ComponentGroup(HtmlUtil.toHtml(
                "To navigate between matches, you can use the arrow keys or <tt>F3/SHIFT-F3</tt>.",
                "You can use wildcards in your search term, for example <tt>Font*Handle</tt>.",
                "By default, quick search is case-insensitive and uses CamelHump search where <tt>CH</tt> matches <tt>CamelHump</tt>.",
                controller.canAcceptHighlighted() ? "<p>When a node is matched, press " + ActionBinder.getKeyStrokeText(TOGGLE_SELECT_KEY) + " to toggle the selection.</p>" : null));
        helpPane.setVisible(false);

        // Add all components
        add(searchLabel, "split");
        add(matchLabel);
        add(optionsButton, "gapleft push, wrap");
        add(matchCaseBox, "split");
        add(camelHumpsBox);
        add(helpPane);

        setBorder(BorderFactory.createLineBorder(Color.BLACK));
        setBackground(BACKGROUND_COLOR);
        updateSize();
    }

    private void updateToolTip() {
        String tip;
        if (optionsButton.isSelected()) {
            tip = "Hide options" + ActionBinder.getKeyStrokeSuffix(PREVIOUS_KEY);
        } else {
            tip = "Show options" + ActionBinder.getKeyStrokeSuffix(NEXT_KEY);
        }
        optionsButton.setToolTipText(tip);
    }

    /**
     * changes the size of the search bar based on the current string.
     */
    public void updateSize() {
        Dimension labelDim = searchLabel.getPreferredSize();
        // The match label starts as wide as the "Search for: " label, so short text does not keep
        // resizing the bar.
        matchLabel.setPreferredSize(labelDim);
        setSize(getPreferredSize());
    }

    /**
     * Sets the match text of the search bar.
     */
    public void setMatchText(String text) {
        matchLabel.setText(text);
        Dimension size = matchLabel.getUI().getPreferredSize(matchLabel);
        // The bar only grows: when text outgrows the label it widens by one search-label width,
        // and deleting text never shrinks it.
        if (size.width > matchLabel.getSize().width) {
            Dimension firstSize = matchLabel.getSize();
            firstSize.width += searchLabel.getSize().width;
            matchLabel.setPreferredSize(firstSize);
            setSize(getPreferredSize());
        }
    }

    /**
     * Sets the highlight of the match text. True for match was found and false
     * if not.
     */
    public void setMatchHighlight(boolean matched) {
        // Colour changes go through the event thread, since the blink timer and delegate callbacks
        // may call from other code paths.
        SwingUtilities.invokeLater(() -> {
            matchLabel.setForeground(matched? FIELD_MATCH_COLOR : FIELD_MISMATCH_COLOR);
        });
    }

    /**
     * Sets the highlight color of the search message label.
     */
    public void setLabelHighlight(boolean alert) {
        SwingUtilities.invokeLater(() -> {
            searchLabel.setForeground(alert? LABEL_ALERT_COLOR : LABEL_COLOR);
        });
    }

    public void setOptionsSelected(boolean selected) {
        // doClick runs the options listener, so toggling only on a real change avoids a needless
        // resize and move.
        if (optionsButton.isSelected() == selected) {
            return;
        }
        optionsButton.doClick();
    }

    private JCheckBox createOptionBox(String text, KeyStroke key, ActionListener actionListener) {
        JCheckBox checkBox = styleCheckBox(new JCheckBox(text));
        // Not focusable, so clicking a box leaves focus on the searched component, which must keep
        // receiving the typed keys.
        checkBox.setFocusable(false);
        checkBox.setVisible(false);
        checkBox.setToolTipText("Press " + ActionBinder.getKeyStrokeText(key) + " to toggle");
        checkBox.addActionListener(actionListener);
        return checkBox;
    }

    public boolean handleKeyEvent(KeyEvent e) {
        KeyStroke stroke = KeyStroke.getKeyStrokeForEvent(e);
        if (MATCH_CASE_KEY.equals(stroke)) {
            toggleBox(matchCaseBox);
            return true;
        }
        if (CAMEL_HUMPS_KEY.equals(stroke)) {
            toggleBox(camelHumpsBox);
            return true;
        }
        if (TOGGLE_SELECT_KEY.equals(stroke)) {
            controller.acceptHighlighted();
            return true;
        }
        if (PASTE_KEYS.contains(stroke)) {
            try {
                // A clipboard without text throws UnsupportedFlavorException and is ignored; the
                // stroke is consumed either way.
                String data = (String)Toolkit.getDefaultToolkit().getSystemClipboard().getData(DataFlavor.stringFlavor);
                controller.appendText(data);
            } catch (UnsupportedFlavorException | IOException ignored) {}
            return true;
        }
        return false;
    }

    /**
     * Toggle a check box and show the options group.
     */
    private void toggleBox(JCheckBox box) {
        // The options group is opened first so the user sees which box changed.
        setOptionsSelected(true);
        box.doClick();
    }

    /**
     * Determine whether the search should be case-sensitive.
     */
    public boolean isMatchCase() {
        return matchCaseBox.isSelected();
    }

    /**
     * Use java naming hump matching for the search.
     * @return True if we should use java naming convention for search
     */
    public boolean isCamelHumps() {
        return camelHumpsBox.isSelected();
    }
}
