package com.welneria.framework.gui;

import java.awt.Component;
import java.awt.Dimension;
import java.awt.Point;
import java.awt.event.KeyEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.util.ArrayList;
import java.util.List;
import java.util.function.Predicate;

import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JToolTip;
import javax.swing.KeyStroke;
import javax.swing.Popup;
import javax.swing.PopupFactory;
import javax.swing.SwingUtilities;

/**
 * A help text next to the settings it explains, in the style of a hint. It follows the enabled
 * state of those settings. While the mouse is over an area attached to it, the help text is also
 * shown in a popup; {@link #hideAll()} closes the open popups.
 */
public class HelpLabel extends JLabel {

    /**
     * The key that shows the help of the focused component.
     */
    public static final KeyStroke HELP_KEY = KeyStroke.getKeyStroke(KeyEvent.VK_F1, 0);

    /**
     * The prefix of the link that opens a help topic.
     */
    private static final String HELP_TOPIC_PREFIX = "help:";

    private static final int DEFAULT_WIDTH = 400;

    private static final List<HelpLabel> openLabels = new ArrayList<>();

    /**
     * A component that shows help of its own.
     */
    public interface Provider {
        boolean hasHelp();

        /**
         * The components whose enabled state the help label follows.
         */
        java.util.Collection<JComponent> getEditComponents();
    }

    /**
     * A component that hosts a help label.
     */
    public interface HelpLabelHost {
        /**
         * The components over which the help is shown.
         */
        java.util.Collection<JComponent> getHelpComponents();
    }

    private String helpText;
    private Popup popup;

    public HelpLabel() {
        this("");
    }

    public HelpLabel(String helpText, JComponent... components) {
        this(helpText, DEFAULT_WIDTH, components);
    }

    public HelpLabel(String helpText, int width, JComponent[] components) {
        SwingLafUtils.useSmallFont(this);
        setForeground(SwingLafUtils.descriptionColor);
        setHelpText(helpText, width);
        for (JComponent component : components) {
            SwingLafUtils.bindEnabled(this, component);
        }
    }

    // ---- help texts and links

    /**
     * A link that opens the help topic, to be put into a help text.
     */
    public static String createHelpLink(String text, String topic) {
        return "<a href=\"" + HELP_TOPIC_PREFIX + topic + "\">" + text + "</a>";
    }

    public static String createMoreLink(String text, String topic) {
        return createHelpLink(text, topic);
    }

    public static String helpLink(String text, String topic) {
        return createHelpLink(text, topic);
    }

    public static String link(String text, String topic) {
        return createHelpLink(text, topic);
    }

    public static String withHelpTopic(String text, String topic) {
        return createHelpLink(text, topic);
    }

    public static String createHelpText(String text, String topic) {
        return createHelpLink(text, topic);
    }

    public static String create(String text, String topic) {
        return createHelpLink(text, topic);
    }

    /**
     * A bold heading over the description.
     */
    public static String formatHtml(String heading, String description) {
        return "<html><b>" + heading + "</b>" + (description == null || description.isEmpty() ? "" : "<br>" + description) + "</html>";
    }

    // ---- the text

    public String getHelpText() {
        return helpText;
    }

    public void setHelpText(String helpText) {
        setHelpText(helpText, DEFAULT_WIDTH);
    }

    /**
     * Shows the help text wrapped at the given width in pixels.
     */
    public void setHelpText(String helpText, int width) {
        this.helpText = helpText;
        if (helpText == null || helpText.isEmpty()) {
            setText(helpText);
        } else {
            setText(SwingLafUtils.wrapHtml(width, helpText.replace("<html>", "").replace("</html>", "")));
        }
    }

    public void setDescription(String description) {
        setHelpText(description);
    }

    public void showHint(String hint, int width) {
        setHelpText(hint, width);
        setVisible(hint != null && !hint.isEmpty());
    }

    /**
     * Shows the help text in a popup while the mouse is over the component.
     */
    public static void setHelpText(JComponent component, String helpText) {
        HelpLabel help = new HelpLabel(helpText);
        help.addHoverArea(component, point -> true);
    }

    // ---- popups

    /**
     * Shows the help text in a popup while the mouse is over the part of the component that the
     * test accepts; the test gets the mouse point in the component's coordinates.
     */
    public void addHoverArea(Component component, Predicate<Point> overArea) {
        MouseAdapter listener = new MouseAdapter() {
            @Override
            public void mouseMoved(MouseEvent e) {
                if (overArea.test(e.getPoint())) {
                    Point location = e.getLocationOnScreen();
                    showHelp(new Point(location.x + 16, location.y + 16), null);
                } else {
                    hideHelp();
                }
            }

            @Override
            public void mouseExited(MouseEvent e) {
                hideHelp();
            }
        };
        component.addMouseListener(listener);
        component.addMouseMotionListener(listener);
    }

    /**
     * Shows the help text also while the mouse is over one of the components.
     */
    public HelpLabel linkComponents(JComponent... components) {
        for (JComponent component : components) {
            addHoverArea(component, point -> true);
        }
        return this;
    }

    public void attach(Component component, Predicate<Point> overArea) {
        addHoverArea(component, overArea);
    }

    /**
     * Shows the help text in a popup at the point on the screen, with the given size or, if it is
     * null, its preferred size.
     */
    public void showHelp(Point location, Dimension size) {
        if (helpText == null || helpText.isEmpty()) {
            return;
        }
        hideHelp();
        JToolTip tip = new JToolTip();
        tip.setTipText(getText());
        if (size != null) {
            tip.setPreferredSize(size);
        }
        popup = PopupFactory.getSharedInstance().getPopup(this, tip, location.x, location.y);
        popup.show();
        synchronized (openLabels) {
            openLabels.add(this);
        }
    }

    public void hideHelp() {
        if (popup != null) {
            popup.hide();
            popup = null;
        }
        synchronized (openLabels) {
            openLabels.remove(this);
        }
    }

    /**
     * Closes the help popups of all help labels.
     */
    public static void hideAll() {
        List<HelpLabel> labels;
        synchronized (openLabels) {
            labels = new ArrayList<>(openLabels);
        }
        SwingUtilities.invokeLater(() -> {
            for (HelpLabel label : labels) {
                label.hideHelp();
            }
        });
    }
}
