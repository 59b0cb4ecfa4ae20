package com.welneria.framework.gui;

import com.welneria.framework.platform.StringUtils;
import com.welneria.framework.platform.SystemUtil;

import java.awt.Color;
import java.awt.Component;
import java.awt.Container;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.GraphicsEnvironment;
import java.awt.Rectangle;
import java.awt.RenderingHints;
import java.awt.Dimension;
import java.awt.EventQueue;
import java.awt.Font;
import java.awt.GraphicsConfiguration;
import java.awt.Image;
import java.awt.Insets;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.KeyEvent;
import java.awt.event.MouseEvent;
import java.lang.reflect.InvocationTargetException;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Enumeration;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.FutureTask;

import javax.swing.AbstractButton;
import javax.swing.AbstractAction;
import javax.swing.JCheckBox;
import javax.swing.JList;
import javax.swing.JOptionPane;
import javax.swing.JPopupMenu;
import javax.swing.JRootPane;
import javax.swing.JScrollPane;
import javax.swing.JSeparator;
import javax.swing.JTabbedPane;
import javax.swing.JTable;
import javax.swing.JTree;
import javax.swing.KeyStroke;
import javax.swing.ListCellRenderer;
import javax.swing.ToolTipManager;
import javax.swing.border.Border;
import javax.swing.tree.DefaultMutableTreeNode;
import javax.swing.tree.TreeNode;
import javax.swing.tree.TreePath;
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

    protected SwingLafUtils() {
    }

    public static JPanel createTitledPanel(String title) {
        JPanel panel = new JPanel();
        setTitledBorder(panel, title);
        return panel;
    }

    public static void setTitledBorder(JComponent component, String title) {
        component.setBorder(BorderFactory.createTitledBorder(title));
    }

    /**
     * A titled panel whose title shows the description as its tool tip.
     */
    public static JPanel createTitledPanel(String title, String description) {
        JPanel panel = new JPanel();
        setTitledBorder(panel, title, description);
        return panel;
    }

    public static void setTitledBorder(JComponent component, String title, String description) {
        setTitledBorder(component, title);
        if (description != null && !description.isEmpty()) {
            component.setToolTipText(toHtml(description));
        }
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

    /**
     * True on macOS 10.11 (El Capitan) and later.
     */
    public static boolean isMacOsElCapitanOrLater() {
        return SystemUtil.isMacOs() && StringUtils.isVersionAtLeast(SystemUtil.OS_VERSION, "10.11");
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

    /**
     * Which edge of a container the insets leave out; any other value keeps all four insets.
     */
    public enum Edge { TOP, RIGHT, BOTTOM, CENTER, LEFT }

    /**
     * The side of a panel that sits flush with its neighbour, for {@link #insets(Enum)}.
     */
    public enum Side { TOP, RIGHT, BOTTOM, CENTER, LEFT }

    /**
     * Where the content of a panel is placed, for {@link #alignmentConstraints(Enum)}.
     */
    public enum Alignment { TOP, RIGHT, BOTTOM, CENTER, LEFT }

    /**
     * The edge that a layout built by {@link #insetsConstraint(Enum)} leaves open.
     */
    public enum BuilderSettings { TOP, RIGHT, BOTTOM, CENTER, LEFT }

    /**
     * Names tree nodes so expanded and selected paths can be found again in a rebuilt tree.
     */
    public abstract static class NodeNameProvider {
        protected abstract String getNodeName(DefaultMutableTreeNode node);
    }

    /**
     * Connects components and dialogs to help topics: the key is kept on the component and F1
     * on a dialog shows the topic of its root pane.
     */
    public static class HelpHandler {
        public static final String HELP_KEY_PROPERTY = "helpKey";

        public void setHelpText(JComponent component, String helpKey) {
            component.putClientProperty(HELP_KEY_PROPERTY, helpKey);
            if (component instanceof AbstractButton) {
                ((AbstractButton)component).addActionListener(e -> showHelp(helpKey));
            }
        }

        public void setDefaultButton(JRootPane rootPane, String helpKey) {
            // A panel shown on the console (no window) has no root pane to bind F1 to.
            if (rootPane == null) {
                return;
            }
            rootPane.putClientProperty(HELP_KEY_PROPERTY, helpKey);
            rootPane.getInputMap(JComponent.WHEN_IN_FOCUSED_WINDOW).put(KeyStroke.getKeyStroke(KeyEvent.VK_F1, 0), "showHelp");
            rootPane.getActionMap().put("showHelp", new AbstractAction() {
                @Override
                public void actionPerformed(ActionEvent e) {
                    showHelp(helpKey);
                }
            });
        }

        public void showHelp(String text) {
            JOptionPane.showMessageDialog(null, text, "Help", JOptionPane.INFORMATION_MESSAGE);
        }

        public void registerHelp(JComponent component, String helpKey) {
            setHelpText(component, helpKey);
        }

        public void registerHelpTopic(JComponent component, String helpKey) {
            setHelpText(component, helpKey);
        }
    }

    private static final HelpHandler helpHandler = new HelpHandler();

    public static final int BASE_ROW_HEIGHT = 16;

    public static final int ROW_HEIGHT = scale(18);

    public static final Icon HELP_ICON = CommonIcons.helpIcon;

    /**
     * The client property under which a labeled component keeps its help button.
     */
    public static final String HELP_PROPERTY = "helpButton";

    public static final Icon ENABLE_STATE_ICON = CommonIcons.checkboxIcon;

    /**
     * The application icons of the frames, smallest first; those that do not load are left out.
     */
    public static final List<? extends Image> WINDOW_ICONS = loadWindowIcons();

    public static final Dimension ZERO_DIMENSION = SwingUtils.ZERO_SIZE;

    public static final Dimension zeroDimension = ZERO_DIMENSION;

    public static final Insets zeroInsets = SwingUtils.ZERO_INSETS;

    public static final Rectangle emptyRectangle = SwingUtils.EMPTY_RECTANGLE;

    public static final Color disabledForeground = SwingUtils.GRAY;

    public static final Color descriptionColor = SwingUtils.DARK_GRAY;

    private static List<? extends Image> loadWindowIcons() {
        List<Image> images = new ArrayList<>();
        for (String name : new String[] {"zendeno_16.png", "zendeno_32@n.png", "zendeno_48@n.png", "zendeno_128@n.png"}) {
            Icon icon = CommonIcons.loadCommonIcon(name);
            if (icon instanceof javax.swing.ImageIcon && ((javax.swing.ImageIcon)icon).getImage() != null) {
                images.add(((javax.swing.ImageIcon)icon).getImage());
            }
        }
        return Collections.unmodifiableList(images);
    }

    public static HelpHandler getHelpHandler() {
        return helpHandler;
    }

    // ---- threads

    public static void invokeLater(Runnable task) {
        SwingUtilities.invokeLater(task);
    }

    /**
     * Runs the task later on the event dispatch thread, also when called there.
     */
    public static void runLater(Runnable task) {
        SwingUtilities.invokeLater(task);
    }

    public static void runAndWait(Runnable task) {
        runOnEdt(task);
    }

    public static void runOnEventThread(Runnable task) {
        runOnEdt(task);
    }

    public static void runOnEventQueue(Runnable task) {
        runOnEdt(task);
    }

    /**
     * Calls the task on the event dispatch thread and returns its result; an unchecked exception
     * of the task is thrown again here.
     */
    public static <T> T callOnEdt(Callable<T> task) {
        try {
            return callOnEventQueue(task);
        } catch (RuntimeException | Error e) {
            throw e;
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    /**
     * Calls the task on the event dispatch thread and returns its result; an exception of the
     * task is thrown again here.
     */
    public static <T> T callOnEventQueue(Callable<T> task) throws Exception {
        if (EventQueue.isDispatchThread()) {
            return task.call();
        }
        FutureTask<T> future = new FutureTask<>(task);
        EventQueue.invokeAndWait(future);
        return getResult(future);
    }

    /**
     * Calls the task on a worker thread and waits for its result.
     */
    public static <T> T callOnWorker(Callable<T> task) {
        FutureTask<T> future = new FutureTask<>(task);
        Thread thread = new Thread(future, "worker");
        thread.setDaemon(true);
        thread.start();
        try {
            return getResult(future);
        } catch (RuntimeException | Error e) {
            throw e;
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    private static <T> T getResult(FutureTask<T> future) throws Exception {
        try {
            return future.get();
        } catch (ExecutionException e) {
            Throwable cause = e.getCause();
            if (cause instanceof Exception) {
                throw (Exception)cause;
            }
            if (cause instanceof Error) {
                throw (Error)cause;
            }
            throw e;
        }
    }

    /**
     * Calls the action with the component once it is showing, right away if it already is.
     */
    public static <T extends Component> void invokeWhenReady(T component, java.util.function.Consumer<? super T> action) {
        if (component.isShowing()) {
            action.accept(component);
            return;
        }
        component.addHierarchyListener(new java.awt.event.HierarchyListener() {
            @Override
            public void hierarchyChanged(java.awt.event.HierarchyEvent e) {
                if ((e.getChangeFlags() & java.awt.event.HierarchyEvent.SHOWING_CHANGED) != 0 && component.isShowing()) {
                    component.removeHierarchyListener(this);
                    action.accept(component);
                }
            }
        });
    }

    // ---- scaling

    public static int scale(int size) {
        return GuiUtils.scaleInt(size);
    }

    public static int unscale(int size) {
        return GuiUtils.unscaleInt(size);
    }

    public static Dimension scaleSize(Dimension size) {
        return new Dimension(scale(size.width), scale(size.height));
    }

    // ---- look and feel

    public static boolean isGtkLaf() {
        return SwingUtils.isGtk();
    }

    public static boolean hasWindowsXpTheme() {
        return SwingUtils.hasXpTheme();
    }

    public static boolean isHeadless() {
        return SwingUtils.isHeadless();
    }

    /**
     * Windows and macOS draw the panels with a styled background, so content is made transparent.
     */
    public static boolean isStyledLaf() {
        return isWindowsLaf() || isAquaLaf();
    }

    /**
     * Drag and drop can be switched off with the system property "zendeno.disableDrag".
     */
    public static boolean isDragDisabled() {
        return Boolean.getBoolean("zendeno.disableDrag");
    }

    public static void installLookAndFeel() {
        try {
            UIManager.setLookAndFeel(UIManager.getSystemLookAndFeelClassName());
        } catch (Exception ignored) {
        }
    }

    public static void configurePlatformDefaults() {
        SwingUtils.installLookAndFeelDefaults();
    }

    public static Color getUiColor(String key) {
        return GuiUtils.getUiColor(key);
    }

    public static Color getUIColor(String key) {
        return getUiColor(key);
    }

    public static Color getPanelBackground() {
        return getUiColor("Panel.background");
    }

    public static Color getListBackground() {
        return getUiColor("List.background");
    }

    public static Color getBackgroundColor() {
        return getPanelBackground();
    }

    public static Color getDarkBackground() {
        return SwingUtils.getDarkTone();
    }

    public static Color getShadedColor(Color color) {
        return SwingUtils.deepenColor(color);
    }

    public static ToolTipManager getToolTipManager() {
        return ToolTipManager.sharedInstance();
    }

    public static void setAntialiasing(Graphics g, boolean enable) {
        GuiUtils.enableTextAntialiasing(g, enable);
        ((Graphics2D)g).setRenderingHint(RenderingHints.KEY_ANTIALIASING, enable ? RenderingHints.VALUE_ANTIALIAS_ON : RenderingHints.VALUE_ANTIALIAS_OFF);
    }

    public static Icon loadIcon(String fileName) {
        return CommonIcons.loadCommonIcon(fileName);
    }

    // ---- screens and windows

    public static GraphicsConfiguration findScreenConfiguration(Rectangle bounds) {
        return SwingUtils.findConfigurationContaining(bounds);
    }

    public static Rectangle getUsableScreenBounds(GraphicsConfiguration config) {
        return SwingUtils.getUsableBounds(config);
    }

    public static void keepOnScreen(Rectangle bounds) {
        SwingUtils.keepOnScreen(bounds);
    }

    public static void setIconImages(List<? extends Image> images, Window window) {
        window.setIconImages(images);
    }

    public static void setFrameIcons(List<? extends Image> images, Window window) {
        setIconImages(images, window);
    }

    // ---- insets for MigLayout

    private static Edge edgeOf(Enum<?> edge) {
        for (Edge e : Edge.values()) {
            if (e.name().equals(edge.name())) {
                return e;
            }
        }
        return Edge.CENTER;
    }

    private static com.welneria.framework.gui.Edge plainEdge(Enum<?>... edges) {
        return com.welneria.framework.gui.Edge.valueOf(edges.length == 0 ? "CENTER" : edgeOf(edges[0]).name());
    }

    public static String getDefaultInsets(Enum<?> edge) {
        return SwingUtils.largeInsetsSpec(plainEdge(edge));
    }

    public static String getNarrowInsets(Enum<?>... edges) {
        return SwingUtils.mediumInsetsSpec(plainEdge(edges));
    }

    public static String getTightInsets(Enum<?> edge) {
        return SwingUtils.tightInsetsSpec(plainEdge(edge));
    }

    public static String getSidelessInsets(Enum<?> edge) {
        return SwingUtils.smallInsetsSpec(plainEdge(edge));
    }

    public static String getInsetsConstraint(Enum<?> edge) {
        return getDefaultInsets(edge);
    }

    public static String insets(Enum<?> edge) {
        return getDefaultInsets(edge);
    }

    public static String insetsFor(Enum<?> edge) {
        return getDefaultInsets(edge);
    }

    public static String insetsConstraint(Enum<?> edge) {
        return getDefaultInsets(edge);
    }

    public static String anchorConstraints(Enum<?> edge) {
        return getDefaultInsets(edge);
    }

    public static String alignmentConstraints(Enum<?> alignment) {
        return getDefaultInsets(alignment);
    }

    // ---- borders and separators

    public static Border createDefaultBorder() {
        return SwingUtils.createPaddingBorder();
    }

    public static Border createEmptyBorder(int top, int left, int bottom, int right) {
        return GuiUtils.createEmptyBorder(top, left, bottom, right);
    }

    public static void setEtchedBorder(JComponent component) {
        SwingUtils.setEtchedBorder(component);
    }

    public static JSeparator createSeparator() {
        return SwingUtils.horizontalSeparator();
    }

    public static JSeparator newSeparator() {
        return createSeparator();
    }

    public static JSeparator createHorizontalSeparator() {
        return createSeparator();
    }

    public static JSeparator createVerticalSeparator() {
        return SwingUtils.verticalSeparator();
    }

    /**
     * An empty component that keeps the large gap between a border and the content.
     */
    public static JComponent borderGap() {
        JPanel gap = new JPanel();
        gap.setOpaque(false);
        gap.setPreferredSize(new Dimension(0, SwingUtils.LARGE_GAP));
        return gap;
    }

    public static JComponent verticalBorderGap() {
        JPanel gap = new JPanel();
        gap.setOpaque(false);
        gap.setPreferredSize(new Dimension(SwingUtils.LARGE_GAP, 0));
        return gap;
    }

    // ---- labels

    public static JLabel createLabel(String text) {
        return new JLabel(text);
    }

    public static JLabel makeBold(JLabel label) {
        return SwingUtils.makeBold(label);
    }

    public static <T extends JComponent> T emphasize(T component) {
        component.setFont(component.getFont().deriveFont(Font.BOLD));
        return component;
    }

    public static <T extends JComponent> T useSmallFont(T component) {
        SwingUtils.useSmallerFont(component);
        return component;
    }

    public static JLabel styleAsHint(JLabel label) {
        return styleNoteLabel(label);
    }

    public static <T extends JComponent> T hint(T component) {
        useSmallFont(component);
        component.setForeground(disabledForeground);
        return component;
    }

    /**
     * A label in a tooltip list, indented by a bullet's width.
     */
    public static <T extends JComponent> T indent(T component) {
        component.setBorder(BorderFactory.createEmptyBorder(0, SwingUtils.LARGE_GAP, 0, 0));
        return component;
    }

    public static <T extends JComponent> T prepareLabel(T label) {
        return indent(useSmallFont(label));
    }

    public static <T extends JComponent> T prepareStyledLabel(T label) {
        return prepareLabel(label);
    }

    public static <T extends JComponent> T disable(T component) {
        SwingUtils.disable(component);
        return component;
    }

    public static <T extends Component> T withName(T component, String name) {
        component.setName(name);
        return component;
    }

    /**
     * The label is linked to the component it describes and shown only while that is visible.
     */
    public static JLabel labelFor(JLabel label, Component component) {
        label.setLabelFor(component);
        return linkVisibility(label, component);
    }

    /**
     * A panel with a label in front of the component.
     */
    public static JPanel labeled(JComponent component, String label) {
        JPanel panel = new JPanel(new net.miginfocom.swing.MigLayout("insets 0, hidemode 3"));
        panel.setOpaque(false);
        JLabel jLabel = new JLabel(label);
        jLabel.setLabelFor(component);
        panel.add(jLabel);
        panel.add(component);
        return panel;
    }

    /**
     * A panel with a label in front of the component and, when a help text is given, a help
     * button after it; the button is kept on the component under {@link #HELP_PROPERTY}.
     */
    public static JPanel labeledWithHelp(JComponent component, String label, String helpText) {
        JPanel panel = labeled(component, label);
        if (helpText != null && !helpText.isEmpty()) {
            JComponent help = createHelpLabel(helpText);
            component.putClientProperty(HELP_PROPERTY, help);
            panel.add(help);
        }
        return panel;
    }

    private static JLabel createHelpLabel(String helpText) {
        JLabel help = new JLabel(CommonIcons.helpSmallIcon);
        help.setToolTipText(toHtml(helpText));
        return help;
    }

    /**
     * Adds the label and a help icon that shows the help text as its tool tip.
     */
    public static void addWithHelp(JLabel label, String constraints, JPanel panel, String helpText) {
        panel.add(label, constraints);
        panel.add(createHelpLabel(helpText));
    }

    /**
     * Like addWithHelp; the returned help label shows the same text over the components linked to it.
     */
    public static HelpLabel addLabelWithHelp(JLabel label, String constraints, JPanel panel, String helpText) {
        addWithHelp(label, constraints, panel, helpText);
        return new HelpLabel(helpText);
    }

    /**
     * A check box that introduces fields gets a colon after its text.
     */
    public static <T extends AbstractButton> T addColonToCheckBox(T checkBox) {
        String text = checkBox.getText();
        if (text != null && !text.endsWith(":")) {
            checkBox.setText(text + ":");
        }
        return checkBox;
    }

    // ---- enabled and visible states

    public static <T extends JComponent> T bindToToggle(T component, AbstractButton button) {
        return bindEnabled(component, button);
    }

    public static <T extends JComponent> T bindToCheckBox(T component, JCheckBox checkBox) {
        return bindEnabled(component, checkBox);
    }

    /**
     * The component is enabled only while the button is not selected. Returns the component.
     */
    public static <T extends JComponent> T bindToToggleInverted(T component, AbstractButton button) {
        java.awt.event.ItemListener listener = e -> component.setEnabled(button.isEnabled() && !button.isSelected());
        component.putClientProperty(INVERTED_LISTENER, listener);
        button.addItemListener(listener);
        listener.itemStateChanged(null);
        return component;
    }

    private static final String INVERTED_LISTENER = "invertedToggleListener";

    public static <T extends JComponent> T bindToggleInverted(T component, AbstractButton button) {
        return bindToToggleInverted(component, button);
    }

    /**
     * Removes a binding made by {@link #bindToToggleInverted}.
     */
    public static void unbindToggle(JComponent component, AbstractButton button) {
        Object listener = component.getClientProperty(INVERTED_LISTENER);
        if (listener instanceof java.awt.event.ItemListener) {
            button.removeItemListener((java.awt.event.ItemListener)listener);
            component.putClientProperty(INVERTED_LISTENER, null);
        }
    }

    /**
     * The second check box can only be selected while the first one is.
     */
    public static void bindCheckBoxes(JCheckBox first, JCheckBox second) {
        bindEnabled(second, first);
    }

    public static <T extends JComponent> T bindEnabledAndVisible(T component, AbstractButton button) {
        bindEnabled(component, button);
        Runnable update = () -> component.setVisible(button.isSelected());
        button.addItemListener(e -> update.run());
        update.run();
        return component;
    }

    /**
     * The first component is visible only while the second one is. Returns the first.
     */
    public static <T extends JComponent> T bindVisible(T component, JComponent source) {
        SwingUtils.bindVisibility(component, source);
        return component;
    }

    public static <T extends Component> T linkVisibility(T component, Component source) {
        component.setVisible(source.isVisible());
        source.addComponentListener(new java.awt.event.ComponentAdapter() {
            @Override
            public void componentShown(java.awt.event.ComponentEvent e) {
                component.setVisible(true);
            }

            @Override
            public void componentHidden(java.awt.event.ComponentEvent e) {
                component.setVisible(false);
            }
        });
        return component;
    }

    public static JLabel linkLabel(JLabel label, AbstractButton button) {
        label.setLabelFor(button);
        return bindEnabled(label, button);
    }

    /**
     * The foreground follows the enabled state of the source.
     */
    public static <T extends JComponent> T bindForeground(T component, JComponent source) {
        Runnable update = () -> component.setForeground(source.isEnabled() ? UIManager.getColor("Label.foreground") : disabledForeground);
        source.addPropertyChangeListener("enabled", e -> update.run());
        update.run();
        return component;
    }

    public static void setDescendantsEnabled(Container container, boolean enabled) {
        setEnabledRecursively(container, enabled);
    }

    /**
     * Sets the enabled state of the direct children that hold no components of their own.
     */
    public static void setEnabledUnlessNested(Container container, boolean enabled) {
        for (Component child : container.getComponents()) {
            if (!(child instanceof Container) || ((Container)child).getComponentCount() == 0) {
                child.setEnabled(enabled);
            }
        }
    }

    // ---- component styles

    public static <T extends JComponent> T makeTransparentIfStyled(T component) {
        if (isStyledLaf()) {
            component.setOpaque(false);
        }
        return component;
    }

    public static void makeTransparentRecursive(JComponent component) {
        SwingUtils.makeTransparentRecursive(component);
    }

    public static void makeScrollPaneTransparent(JScrollPane scrollPane) {
        SwingUtils.makeScrollPaneTransparent(scrollPane);
    }

    public static void makeTabsTransparent(JTabbedPane tabbedPane) {
        SwingUtils.applyTransparencyToTabs(tabbedPane);
    }

    public static void makeTableWhite(JTable table) {
        SwingUtils.whitenTable(table);
    }

    public static void whiteScrollViewport(JScrollPane scrollPane) {
        SwingUtils.whitenViewport(scrollPane);
    }

    public static <T extends JComponent> T applyStyle(T component) {
        return makeTransparentIfStyled(component);
    }

    public static <T extends JComponent> T initComponent(T component) {
        return makeTransparentIfStyled(component);
    }

    public static <T extends JComponent> T configure(T component) {
        return initComponent(component);
    }

    public static <T extends JComponent> T wrap(T component) {
        return makeTransparentIfStyled(component);
    }

    /**
     * Buttons get the default look again after a style was set on them.
     */
    public static void resetButtonStyle(AbstractButton button) {
        button.setBorderPainted(true);
        button.setContentAreaFilled(true);
        button.setOpaque(!isAquaLaf());
    }

    public static void fixSize(JComponent component) {
        SwingUtils.fixSize(component);
    }

    /**
     * Places the component right of the check box text.
     */
    public static <T extends Component> T alignWith(T component, JComponent reference) {
        if (component instanceof JComponent && reference instanceof AbstractButton) {
            int left = SwingUtils.CHECK_BOX_WIDTH;
            ((JComponent)component).setBorder(BorderFactory.createEmptyBorder(0, left, 0, 0));
        }
        return component;
    }

    @SuppressWarnings({"unchecked", "rawtypes"})
    public static void setCellRenderer(JList list, ListCellRenderer renderer) {
        list.setCellRenderer(renderer);
    }

    // ---- HTML

    public static String toBoldHtml(String text) {
        return "<b>" + text + "</b>";
    }

    public static String wrapHtml(String text) {
        return toHtml(text);
    }

    /**
     * HTML text that wraps at the given width in pixels.
     */
    public static String wrapHtml(int width, String text) {
        return htmlDivWrap(width, text);
    }

    public static String htmlDivWrap(int width, String text) {
        return "<html>" + SwingUtils.htmlDivWithWidth(width).replace("</html>", "") + text + "</div></html>";
    }

    /**
     * The icon as an img tag for HTML text, empty when it has no URL.
     */
    public static String iconHtml(Icon icon) {
        if (icon instanceof javax.swing.ImageIcon) {
            String description = ((javax.swing.ImageIcon)icon).getDescription();
            if (description != null && (description.startsWith("file:") || description.startsWith("jar:"))) {
                return "<img src=\"" + description + "\">";
            }
        }
        return "";
    }

    /**
     * The icon as a MessageFormat argument of HTML text.
     */
    public static String iconArgument(Icon icon) {
        return iconHtml(icon);
    }

    public static String htmlBulletList(String... lines) {
        return htmlBulletList(java.util.Arrays.asList(lines));
    }

    public static String htmlBulletList(List<String> lines) {
        StringBuilder buf = new StringBuilder("<html><ul>");
        for (String line : lines) {
            buf.append("<li>").append(line).append("</li>");
        }
        return buf.append("</ul></html>").toString();
    }

    /**
     * A list with the icon in front of each line.
     */
    public static String htmlBulletList(Icon icon, List<String> lines) {
        StringBuilder buf = new StringBuilder("<html><table>");
        for (String line : lines) {
            buf.append("<tr><td valign=\"top\">").append(iconHtml(icon)).append("</td><td>").append(line).append("</td></tr>");
        }
        return buf.append("</table></html>").toString();
    }

    // ---- messages and popups

    public static void showMessage(Component parent, String title, String message, int messageType) {
        JOptionPane.showMessageDialog(parent, message, title, messageType);
    }

    /**
     * Asks with the two options and returns the chosen one; closing the dialog answers the
     * alternative option.
     */
    public static <E extends Enum<E>> E showOptionDialog(Component parent, String title, String message, E defaultOption, E altOption, int messageType) {
        Object[] options = {defaultOption, altOption};
        int result = JOptionPane.showOptionDialog(parent, message, title, JOptionPane.DEFAULT_OPTION, messageType, null, options, defaultOption);
        return result == 0 ? defaultOption : altOption;
    }

    public static void showPopup(MouseEvent e, JPopupMenu menu, Component component) {
        menu.show(component, e.getX(), e.getY());
    }

    public static boolean isDoubleClick(MouseEvent e) {
        return e.getClickCount() == 2 && SwingUtilities.isLeftMouseButton(e);
    }

    // ---- trees

    /**
     * The expanded paths of the tree, from the root down.
     */
    public static List<TreePath> getExpandedPaths(JTree tree) {
        List<TreePath> paths = new ArrayList<>();
        Object root = tree.getModel().getRoot();
        if (root == null) {
            return paths;
        }
        Enumeration<TreePath> expanded = tree.getExpandedDescendants(new TreePath(root));
        if (expanded != null) {
            paths.addAll(Collections.list(expanded));
        }
        return paths;
    }

    public static void expandAll(JTree tree) {
        for (int row = 0; row < tree.getRowCount(); row++) {
            tree.expandRow(row);
        }
    }

    /**
     * Expands the paths of the rebuilt tree whose node names match those of the given paths.
     */
    public static void restoreExpandedPaths(JTree tree, List<TreePath> paths, NodeNameProvider names) {
        for (TreePath path : paths) {
            TreePath found = findPath(tree, path, names);
            if (found != null) {
                tree.expandPath(found);
            }
        }
    }

    public static void restoreSelectionPath(JTree tree, TreePath path, NodeNameProvider names) {
        if (path == null) {
            return;
        }
        TreePath found = findPath(tree, path, names);
        if (found != null) {
            tree.setSelectionPath(found);
            tree.scrollPathToVisible(found);
        }
    }

    private static TreePath findPath(JTree tree, TreePath path, NodeNameProvider names) {
        Object root = tree.getModel().getRoot();
        if (!(root instanceof DefaultMutableTreeNode)) {
            return null;
        }
        DefaultMutableTreeNode node = (DefaultMutableTreeNode)root;
        for (int i = 1; i < path.getPathCount(); i++) {
            Object wanted = path.getPathComponent(i);
            if (!(wanted instanceof DefaultMutableTreeNode)) {
                return null;
            }
            String name = names.getNodeName((DefaultMutableTreeNode)wanted);
            DefaultMutableTreeNode match = null;
            for (int c = 0; c < node.getChildCount(); c++) {
                TreeNode child = node.getChildAt(c);
                if (child instanceof DefaultMutableTreeNode && java.util.Objects.equals(name, names.getNodeName((DefaultMutableTreeNode)child))) {
                    match = (DefaultMutableTreeNode)child;
                    break;
                }
            }
            if (match == null) {
                return null;
            }
            node = match;
        }
        return new TreePath(node.getPath());
    }
}
