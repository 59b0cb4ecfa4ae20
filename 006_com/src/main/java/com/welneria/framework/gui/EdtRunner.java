package com.welneria.framework.gui;

import java.awt.Color;
import java.awt.Component;
import java.awt.Point;
import java.awt.event.MouseEvent;
import java.util.List;
import java.util.concurrent.Callable;

import javax.swing.AbstractButton;
import javax.swing.Icon;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JSeparator;
import javax.swing.JSpinner;
import javax.swing.SwingUtilities;
import javax.swing.UIManager;
import javax.swing.border.Border;

import net.miginfocom.swing.MigLayout;

/**
 * The GUI helpers of {@link SwingLafUtils} under the name the views use, with the event thread
 * helpers, layout constraints, HTML snippets and enabled-state bindings they call in addition.
 */
public class EdtRunner extends SwingLafUtils {

    /**
     * The edge of a panel whose insets a layout leaves out, for {@link #getLayoutConstraint(Enum)}.
     */
    public enum Anchor { TOP, RIGHT, BOTTOM, CENTER, LEFT }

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

    public static void invokeAndWait(Runnable task) {
        runOnEdt(task);
    }

    public static <T> T callAndWait(Callable<T> task) {
        return callOnEdt(task);
    }

    // ---- layout

    public static String layoutConstraints(Enum<?> side) {
        return insetsConstraint(side);
    }

    public static String getLayoutConstraint(Enum<?> anchor) {
        return insetsConstraint(anchor);
    }

    // ---- HTML

    public static String iconTag(Icon icon) {
        return iconHtml(icon);
    }

    public static String createIconArgument(Icon icon) {
        return iconArgument(icon);
    }

    public static String lineBreak() {
        return htmlBreak();
    }

    public static String paragraphBreak() {
        return "<br><br>";
    }

    public static String paragraphSeparator() {
        return paragraphBreak();
    }

    public static String wrapToWidth(int width, String text) {
        return wrapHtml(width, text);
    }

    public static String htmlList(List<String> lines) {
        return htmlBulletList(lines);
    }

    public static String formatIconList(Icon icon, List<String> lines) {
        return htmlBulletList(icon, lines);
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

    public static <T extends JComponent> T bindTo(T component, JComponent source) {
        return bindEnabled(component, source);
    }

    public static <T extends JComponent> T groupWithButton(T component, AbstractButton button) {
        return bindToToggle(component, button);
    }

    public static <T extends JComponent> T dependOn(T component, AbstractButton button) {
        return bindToToggle(component, button);
    }

    public static <T extends JComponent> T wrapDependent(T component, AbstractButton button) {
        return bindToToggle(component, button);
    }

    public static <T extends JComponent> T enableWhenSelected(T component, AbstractButton button) {
        return bindToToggle(component, button);
    }

    /**
     * Ends a binding made by {@link #groupWithButton}: the component keeps its state from now on.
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

    public static Object getValue(JSpinner spinner) {
        return getSpinnerValue(spinner);
    }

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

    public static <T extends JComponent> T prepare(T component) {
        return initComponent(component);
    }

    public static JLabel decorateLabel(JLabel label) {
        return makeBold(label);
    }

    public static JLabel configureLabel(JLabel label) {
        return prepareLabel(label);
    }

    public static JLabel createHint(JLabel label) {
        return styleAsHint(label);
    }

    public static <T extends AbstractButton> T configureButton(T button) {
        resetButtonStyle(button);
        return button;
    }

    public static void styleScrollPane(JScrollPane scrollPane) {
        makeScrollPaneTransparent(scrollPane);
    }

    public static Color getSplitPaneBackground() {
        Color color = UIManager.getColor("SplitPane.background");
        return color != null ? color : getPanelBackground();
    }

    public static Border createPanelBorder() {
        return createDefaultBorder();
    }

    public static JSeparator createDividerComponent() {
        return createSeparator();
    }

    public static void addTitle(JComponent component, String title) {
        setTitledBorder(component, title);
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
