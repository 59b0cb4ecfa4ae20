package com.welneria.framework.gui;

import com.welneria.framework.update.UpdateManager;
import com.welneria.framework.update.UpdateState;
import com.welneria.framework.gui.tooltip.BalloonTooltip;
import com.welneria.framework.gui.tooltip.TooltipInstaller;
import com.welneria.framework.license.License;

import java.awt.Dimension;
import java.awt.EventQueue;
import java.awt.Window;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.stream.Collectors;

import javax.swing.Action;
import javax.swing.BorderFactory;
import javax.swing.Icon;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JSeparator;
import javax.swing.SwingConstants;
import javax.swing.SwingUtilities;

import net.miginfocom.swing.MigLayout;

/**
 * Status panel with a message area on the left and a license status label on the right.
 * <p>
 * Messages can be shown either in the main message area for persistent display or as a
 * short-lived popup.
 */
public abstract class StatusBar extends JPanel {
    /**
     * Component name set on the panel after layout, so it can be found by name.
     */
    public static final String statusBarName = "statusBar";
    /**
     * Horizontal shift in pixels of the popup from the anchor edge; negated when the popup aligns
     * to the right edge.
     */
    protected static final int popupShift = 25;
    /**
     * Height passed to the balloon when it points at the message area or the first component.
     */
    private static final int popupGap = 28;

    /** Footer message area */
    private LinkLabel messageLabel;

    LinkLabel licenseLabel;
    private BalloonTooltip tooltip;

    public static String evaluationMessage(int daysLeft) {
        return "unlicensed copy for evaluation purposes, " + daysLeft + " days remaining";
    }

    protected abstract License getLicense();

    private final Object lock = new Object();
    private UpdateState licenseInfo;
    private boolean dismissed;

    protected StatusBar() {}

    protected void build() {
        createWidgets();
        layoutComponents();
        onBuilt();
        
    }

    protected JComponent getAnchor() {
        return this;
    }

    /**
     * Erase any messages from the status bar.
     */
    public void clearMessage() {
        setMessage((String) null);
    }

    /**
     * Set the value for the static license message shown on the right side of the status bar.
     * 
     * @param state license state
     * @param silent whether to suppress the balloon tip for actionable states
     */
    public void showLicense(UpdateState state, boolean silent) {
        // The lock guards licenseInfo and dismissed, which the click handler on the license label
        // also reads and writes.
        synchronized (lock) {
            licenseInfo = state;
            // A new state re-arms the click action even if the previous state was already handled.
            dismissed = false;
            licenseLabel.setIcon(state.getIcon());
            licenseLabel.setText(state.toString());
            // Hides the label when the state renders as blank text; hidemode 3 in the layout then
            // removes its space as well.
            licenseLabel.setVisible(!licenseLabel.getText().trim().isEmpty());
            // Tooltip work is deferred to the event thread; the lambda captures state and silent,
            // not the fields, so a later call cannot change what this one shows.
            EventQueue.invokeLater(() -> {
                TooltipInstaller.setTooltip(licenseLabel, state.getMessage());
                if (state.isActionable() && !silent) {
                    // Assumes the status bar is already inside a window when an actionable state
                    // arrives; otherwise this is null.
                    Window windowAncestor = SwingUtilities.getWindowAncestor(this);
                    if (windowAncestor.isActive())
                        TooltipInstaller.showTooltip(licenseLabel);
                    else
                        // Show the tooltip once the window gets activated
                        windowAncestor.addWindowListener(new TooltipActivationListener(this, windowAncestor));
                }
            });
        }
    }

    /**
     * Set a dynamic message to show on the left side of the status bar
     * 
     * @param message the message to show
     */
    public void setMessage(String message) {
        setMessage(message, null);
    }

    /**
     * Set a dynamic message to show on the left side of the status bar
     * 
     * @param message the message to show
     * @param action the action associated with the message
     */
    public void setMessage(String message, Action action) {
        // An empty or null message falls back to the license text, and any action is dropped so
        // the fallback text is never clickable.
        if (message == null || message.length() == 0) {
            action = null;
            License license = getLicense();
            switch (license.getType()) {
                case EVAL:
                    message = evaluationMessage(license.getDaysLeft());
                    break;
                case TEMPORARY:
                    message = "temporary license key, " + license.getDaysLeft() + " days remaining";
                    break;
                default:
                    // A single space rather than an empty string keeps the label at one line of
                    // height.
                    message = " ";
                    break;
            }
        }
        messageLabel.setText(message);
        messageLabel.setAction(action);
        // The icon comes from the action's small icon, so clearing the action also clears the
        // icon.
        messageLabel.setIcon(action == null ? null : (Icon) action.getValue(Action.SMALL_ICON));
        messageLabel.revalidate();
    }

    protected void createWidgets() {
        messageLabel = createMessageLabel();
        messageLabel.setName("message");
        // Pins the height to the one-line height of the blank label, so multi-line text cannot
        // make the bar taller.
        messageLabel.setMaxHeight(messageLabel.getPreferredSize().height);
        messageLabel.setIconTextGap(8);

        // Sized to the widest state name plus room for an icon, so the label does not change width
        // as the state changes.
        licenseLabel = createLabel(getEnumNames(UpdateState.class), true, getExtraWidth());
        licenseLabel.setVisible(false);
        licenseLabel.addMouseListener(new MouseAdapter() {
            public void mouseClicked(MouseEvent e) {
                synchronized (lock) {
                    TooltipInstaller.hideTooltip(licenseLabel);
                    // Acts only once per state; dismissed is set only when handleState reports the
                    // state as handled.
                    if (!dismissed && licenseInfo.isActionable()) {
                        if (UpdateManager.handleState(licenseInfo)) {
                            TooltipInstaller.removeTooltip(licenseLabel);
                            dismissed = true;
                        }
                    }
                }
            };

            public void mouseEntered(MouseEvent e) {
                // Reads licenseInfo without the lock; this assumes showLicense ran before the
                // label became visible and could be hovered.
                if (licenseInfo.isActionable())
                    licenseLabel.setIcon(IconUtil.createRolloverIcon(licenseInfo.getIcon(), StatusBar.this));
            };

            public void mouseExited(MouseEvent e) {
                if (licenseInfo.isActionable())
                    licenseLabel.setIcon(licenseInfo.getIcon());
            };
        });
    }

    /** Extra width added to the license label */
    protected int getExtraWidth() {
        return 0;
    }

    protected void layoutComponents() {
        setLayout(new MigLayout("insets 0, hidemode 3"));
        // A one-pixel separator spanning the full width forms the top line of the bar.
        add(new JSeparator(SwingConstants.HORIZONTAL), "spanx, growx, wrap 0, h 1");
        add(decorate(messageLabel), "growx, pushx");
        addSeparated(licenseLabel);
        onLayoutDone();
        setName(statusBarName);
    }

    /**
     * Hook to wrap the message label before it is added.
     */
    protected JComponent decorate(LinkLabel label) {
        return label;
    }

    protected void onBuilt() {}

    protected void onLayoutDone() {}

    /**
     * Add a component preceded by a vertical separator on its left.
     * 
     * @param component the component to add on the right
     */
    protected void addSeparated(JComponent component) {
        JSeparator sep = new JSeparator(SwingConstants.VERTICAL);
        // The separator's visibility is tied to the component's, so a hidden license label takes
        // its divider with it.
        add(SwingLafUtils.linkVisibility(sep, component), "growy, gaptop 0");
        add(component);
    }

    /**
     * Flash a short-lived popup message near the anchor component.
     * <p>
     * If the anchor is the status bar itself, the popup is shown near the message area.
     * 
     * @param message the message to show
     * @param icon the icon to show with the message (or null)
     */
    public void showMessage(String message, Icon icon) {
        showMessage(message, icon, 2000);
    }

    /**
     * Always queued to the event thread, so callers may use it from any thread; duration is in
     * milliseconds.
     */
    public void showMessage(String message, Icon icon, int duration) {
        EventQueue.invokeLater(() -> showPopup(message, icon, duration));
    }

    private void showPopup(String message, Icon icon, int duration) {
        JComponent component = getAnchor();
        double xAlign = 0.5;
        int xOffset = 0;
        int height = 0;
        int yOffset = -1;

        // With the bar itself as anchor, the popup is left-aligned over the message area.
        if (component == this) {
            xAlign = 0.0;
            xOffset = popupShift;
            height = popupGap;
            yOffset = 0;
        }
        else {
            // Index 0 is the top separator, so index 1 is the message area; the last component
            // sits at the right edge and the popup is right-aligned to stay on screen.
            int index = getComponentZOrder(component);
            if (index == 1) {
                xAlign = 0.0;
                xOffset = popupShift;
                height = popupGap;
            }
            else if (index == getComponentCount() - 1) {
                xAlign = 1.0;
                xOffset = -popupShift;
            }
        }

        JLabel tooltipLabel = new JLabel(message, icon, SwingConstants.LEADING);
        tooltipLabel.setIconTextGap(8);
        // Multi-line HTML puts the text at the top so the icon lines up with the first line.
        if (message.contains("<div>") || message.contains("<br>") || message.contains("<p>"))
            tooltipLabel.setVerticalTextPosition(SwingConstants.TOP);
            
        // Only one popup exists at a time; a new message replaces the one still showing.
        if (tooltip != null)
            tooltip.hide();
        tooltip = new BalloonTooltip(tooltipLabel, xAlign, xOffset);
        tooltip.showAt(component, height, yOffset);
        tooltip.startFade(duration);
    }

    protected LinkLabel createMessageLabel() {
        return createLabel(Collections.emptyList(), false, 0);
    }

    protected LinkLabel createLabel(String ifIcon, boolean icon) {
        return createLabel(Collections.singleton(ifIcon), icon, 0);
    }

    protected LinkLabel createLabel(Collection<String> ifIcon, boolean icon, int addWidth) {
        LinkLabel label = new LinkLabel(" ");
        label.setBorder(BorderFactory.createEmptyBorder(2, 3, 2, 3));

        // Measures each candidate text and keeps the widest; with no candidates width is -1 and
        // the label keeps its natural size.
        int width = ifIcon.stream().mapToInt(text -> {
            label.setText(text);
            return label.getPreferredSize().width;
        }).max().orElse(-1);
        if (width > 0) {
            Dimension size = label.getPreferredSize();
            size.width = width + addWidth;
            if (icon)
                size.width += 24;
            label.setMinimumSize(size);
            label.setPreferredSize(size);
            label.setIconTextGap(8);
        }
        
        // Resets the text used for measuring, so the fixed size stays but no candidate text is
        // shown.
        label.setIcon(null);
        label.setText(" ");
        return label;
    }

    protected List<String> getEnumNames(Class<? extends Enum> val) {
        return Arrays.stream(val.getEnumConstants()).map(Object::toString).collect(Collectors.toList());
    }
}
