package com.welneria.framework.gui;

import java.awt.Color;
import java.awt.Component;
import java.awt.Point;
import java.awt.event.MouseEvent;

import javax.swing.AbstractButton;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.SwingUtilities;
import javax.swing.UIManager;

import net.miginfocom.swing.MigLayout;

/**
 * The GUI helpers of {@link SwingLafUtils} under the name the views use, with the event thread
 * helpers, HTML snippets and enabled-state bindings they call in addition.
 */
public class EdtRunner extends SwingLafUtils {

    protected EdtRunner() {
    }

    // ---- threads

    /**
     * Runs the task on the event dispatch thread, directly when called there, else later.
     */
    public static void run(Runnable task) {
        if (SwingUtilities.isEventDispatchThread()) {
            task.run();
        } else {
            SwingUtilities.invokeLater(task);
        }
    }

    // ---- HTML

    public static String paragraphBreak() {
        return "<br><br>";
    }

    public static String toHtmlColor(Color color) {
        return String.format("#%02x%02x%02x", color.getRed(), color.getGreen(), color.getBlue());
    }

    /**
     * An enum constant name as words: "MATCH_CASE" becomes "Match case".
     */
    public static String toDisplayText(String name) {
        String text = name.replace('_', ' ').toLowerCase();
        return text.isEmpty() ? text : Character.toUpperCase(text.charAt(0)) + text.substring(1);
    }

    // ---- enabled states

    /**
     * Ends a binding made by {@link #bindToToggle}: the component keeps its state from now on.
     */
    public static void detachFromButton(JComponent component, AbstractButton button) {
        for (java.awt.event.ItemListener listener : button.getItemListeners()) {
            button.removeItemListener(listener);
        }
        unbindToggle(component, button);
    }

    /**
     * The label describes the component: it is linked to it and follows its enabled state.
     */
    public static <T extends Component> T attachLabel(T label, JComponent component) {
        if (label instanceof JLabel) {
            ((JLabel)label).setLabelFor(component);
        }
        if (label instanceof JComponent) {
            bindEnabled((JComponent)label, component);
        }
        return label;
    }

    /**
     * A row with the label in front of the component.
     */
    public static JPanel createRow(Component label, JComponent component) {
        JPanel panel = new JPanel(new MigLayout("insets 0, hidemode 3"));
        panel.setOpaque(false);
        panel.add(attachLabel(label, component));
        panel.add(component);
        return panel;
    }

    /**
     * The component is enabled while the check box is selected or, if inverted, while it is not.
     */
    public static <T extends JComponent> T bindToCheckBox(T component, javax.swing.JCheckBox checkBox, boolean inverted) {
        return inverted ? bindToToggleInverted(component, checkBox) : bindToCheckBox(component, checkBox);
    }

    public static void setCheckBoxText(String text, AbstractButton checkBox) {
        checkBox.setText(text);
        addColonToCheckBox(checkBox);
    }

    // ---- components and styles

    public static JPanel wrapLabel(JComponent label) {
        JPanel panel = new JPanel(new MigLayout("insets 0"));
        panel.setOpaque(false);
        panel.add(label, "growx");
        return panel;
    }

    /**
     * A label with the HTML text wrapped at the given width in pixels.
     */
    public static JLabel createLabel(int width, String html) {
        return new JLabel(wrapHtml(width, html));
    }

    public static Color getSplitPaneBackground() {
        Color color = UIManager.getColor("SplitPane.background");
        return color != null ? color : getPanelBackground();
    }

    /**
     * Whether the mouse of the event lies inside the component.
     */
    public static boolean isMouseOver(MouseEvent event, Component component) {
        if (component == null || !component.isShowing()) {
            return false;
        }
        Point point = SwingUtilities.convertPoint(event.getComponent(), event.getPoint(), component);
        return component.contains(point);
    }
}
