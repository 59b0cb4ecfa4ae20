package com.welneria.framework.gui;

import java.awt.Color;
import java.awt.Component;
import java.awt.Container;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.GraphicsEnvironment;
import java.awt.Rectangle;
import java.awt.RenderingHints;
import java.lang.reflect.InvocationTargetException;
import java.text.ParseException;

import javax.swing.AbstractButton;
import javax.swing.BorderFactory;
import javax.swing.Icon;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JSpinner;
import javax.swing.SwingUtilities;
import javax.swing.UIManager;

/**
 * Small helpers of the panels: titled borders, enabled states that follow another component,
 * spinner values, HTML snippets, look-and-feel checks and screen scaling.
 */
public class SwingLafUtils {

    /**
     * Passed to scrollRectToVisible to scroll back to the top left corner.
     */
    public static final Rectangle ORIGIN_RECTANGLE = new Rectangle(0, 0, 1, 1);

    /**
     * A blank 16x16 icon that keeps menu and toolbar entries aligned with those that have icons.
     */
    public static final Icon emptyIcon = new SizedIcon(16, 16);

    private SwingLafUtils() {
    }

    public static JPanel createTitledPanel(String title) {
        JPanel panel = new JPanel();
        setTitledBorder(panel, title);
        return panel;
    }

    public static void setTitledBorder(JComponent component, String title) {
        component.setBorder(BorderFactory.createTitledBorder(title));
    }

    public static void addTitledBorder(JComponent component, String title) {
        setTitledBorder(component, title);
    }

    public static void setTitle(JComponent component, String title) {
        setTitledBorder(component, title);
    }

    public static void applyTitle(JComponent component, String title) {
        setTitledBorder(component, title);
    }

    /**
     * Commits a value that is still being typed in the editor, so the value shown is the one
     * returned. Text that does not parse leaves the last valid value.
     */
    public static Object getSpinnerValue(JSpinner spinner) {
        try {
            spinner.commitEdit();
        } catch (ParseException ignored) {
        }
        return spinner.getValue();
    }

    /**
     * The target is enabled only while the source is: for a check box, radio button or toggle
     * button, only while it is also selected. Returns the target.
     */
    public static <T extends JComponent> T bindEnabled(T target, JComponent source) {
        Runnable update = () -> target.setEnabled(source.isEnabled() && (!(source instanceof AbstractButton) || ((AbstractButton)source).isSelected()));
        source.addPropertyChangeListener("enabled", e -> update.run());
        if (source instanceof AbstractButton) {
            ((AbstractButton)source).addItemListener(e -> update.run());
        }
        update.run();
        return target;
    }

    /**
     * The component is only enabled while the button is selected. Returns the component.
     */
    public static <T extends JComponent> T linkTo(T component, AbstractButton button) {
        return bindEnabled(component, button);
    }

    public static void setEnabledRecursively(Container container, boolean enabled) {
        for (Component child : container.getComponents()) {
            child.setEnabled(enabled);
            if (child instanceof Container) {
                setEnabledRecursively((Container)child, enabled);
            }
        }
    }

    public static void setAvailable(AbstractButton button, boolean available) {
        button.setEnabled(available);
    }

    /**
     * A note below a field: a smaller font in the color of disabled labels. Returns the label.
     */
    public static JLabel styleNoteLabel(JLabel label) {
        label.setFont(label.getFont().deriveFont(label.getFont().getSize2D() - 1));
        label.setForeground(UIManager.getColor("Label.disabledForeground"));
        return label;
    }

    public static String toHtml(String text) {
        return text.startsWith("<html>") ? text : "<html>" + text;
    }

    public static String htmlBreak() {
        return "<br>";
    }

    public static void enableAntiAliasing(Graphics graphics) {
        Graphics2D g2 = (Graphics2D)graphics;
        g2.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
        g2.setRenderingHint(RenderingHints.KEY_TEXT_ANTIALIASING, RenderingHints.VALUE_TEXT_ANTIALIAS_ON);
    }

    public static boolean isWindowsLaf() {
        return SwingUtils.isWindows();
    }

    public static boolean isAquaLaf() {
        return SwingUtils.isAqua();
    }

    public static boolean isAlloyLaf() {
        return SwingUtils.isAlloy();
    }

    /**
     * Buttons on macOS show no icon, so null is returned there.
     */
    public static Icon hideIconOnMac(Icon icon) {
        return isAquaLaf() ? null : icon;
    }

    /**
     * The scale factor of the default screen, 1.0 without a screen.
     */
    public static double getScreenScale() {
        if (GraphicsEnvironment.isHeadless()) {
            return 1.0;
        }
        return GraphicsEnvironment.getLocalGraphicsEnvironment().getDefaultScreenDevice().getDefaultConfiguration().getDefaultTransform().getScaleX();
    }

    public static boolean isHighDpi() {
        return getScreenScale() > 1.0;
    }

    /**
     * Fills the bounds as a rounded box in the selection color, lighter for a rollover.
     */
    public static void paintRoundedBox(Graphics g, boolean rollover, Rectangle bounds) {
        Graphics2D g2 = (Graphics2D)g.create();
        try {
            g2.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
            Color color = UIManager.getColor("List.selectionBackground");
            if (color == null) {
                color = Color.LIGHT_GRAY;
            }
            g2.setColor(rollover ? new Color(color.getRed(), color.getGreen(), color.getBlue(), 96) : color);
            g2.fillRoundRect(bounds.x, bounds.y, bounds.width - 1, bounds.height - 1, 8, 8);
        } finally {
            g2.dispose();
        }
    }

    /**
     * Gives the combo box the white background that the buttons get under the Windows and macOS
     * looks. Returns the combo box.
     */
    public static <T extends JComboBox<?>> T applyComboBoxStyle(T comboBox) {
        if (isWindowsLaf() || isAquaLaf()) {
            comboBox.setBackground(Color.WHITE);
        }
        return comboBox;
    }

    /**
     * The component's baseline, or -1 where it has none or the size is not valid for it.
     */
    public static int getBaselineSafe(Component component, int width, int height) {
        try {
            return component.getBaseline(width, height);
        } catch (RuntimeException e) {
            return -1;
        }
    }

    /**
     * Runs the task on the event dispatch thread and returns when it is done: directly when called
     * there, else through invokeAndWait. An exception of the task is thrown again here.
     */
    public static void runOnEdt(Runnable task) {
        if (SwingUtilities.isEventDispatchThread()) {
            task.run();
            return;
        }
        try {
            SwingUtilities.invokeAndWait(task);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        } catch (InvocationTargetException e) {
            Throwable cause = e.getCause();
            if (cause instanceof RuntimeException) {
                throw (RuntimeException)cause;
            }
            if (cause instanceof Error) {
                throw (Error)cause;
            }
            throw new RuntimeException(cause);
        }
    }
}
