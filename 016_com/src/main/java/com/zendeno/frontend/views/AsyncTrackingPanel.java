/*
 * Shows which async tracking types a call tree uses and warns when calls from unprofiled classes,
 * or calls started before recording, were detected, with a menu to enable tracking for the
 * unprofiled ones. The constructor builds all widgets and registers the panel for tracking-change
 * events. layoutInto adds the widgets to a host panel and runs a first update from the profiling
 * controller's current config. Each later change arrives through onTrackingChanged, where
 * updateTracking recomputes the label text, the visibility of each widget, the menu items and the
 * hint. dispose unregisters the listener added in the constructor.
 */
package com.zendeno.frontend.views;

import com.welneria.framework.gui.ComponentBinder;
import com.welneria.framework.gui.ConfirmOption;
import com.welneria.framework.gui.DescriptionPanel;
import com.welneria.framework.gui.DropDownMenu;
import com.welneria.framework.gui.HelpTooltips;
import com.welneria.framework.gui.LayoutMetrics;
import com.welneria.framework.gui.MenuButton;
import com.welneria.framework.gui.StyledLabelUtil;
import com.welneria.framework.text.TextLists;
import com.jidesoft.swing.StyledLabel;
import com.jidesoft.swing.StyledLabelBuilder;
import com.zendeno.core.connection.data.TrackingConfig;
import com.zendeno.core.model.types.TrackedType;
import com.zendeno.frontend.ConfirmDialogs;
import com.zendeno.frontend.FrontendFrame;
import com.zendeno.frontend.events.tracking.TrackingListener;
import com.zendeno.frontend.bookmarks.CommonMessages;
import com.zendeno.frontend.views.cpu.panels.CallTreePanel;
import com.zendeno.frontend.views.cpu.panels.providers.ComponentProvider;
import com.zendeno.frontend.views.cpu.panels.providers.TrackingInfoProvider;
import com.zendeno.session.Session;

import java.awt.Component;
import java.awt.Container;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;

import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JMenuItem;
import javax.swing.JPanel;

public class AsyncTrackingPanel implements TrackingListener {
    /**
     * System property read with Boolean.getBoolean; when it is "true", snapshot sessions show the
     * enable button as live sessions do, instead of the unprofiled-calls label.
     */
    public static final String LIVE_NOTIFICATION_PROPERTY = "zendeno.liveFilteredTrackingNotificationsForSnapshots";
    public static final String ENABLE_FILTERED_BUTTON_NAME = "enableFilteredButton";
    private StyledLabel typesLabel;
    private CallTreePanel callTree;
    private FrontendFrame frontend;
    private JLabel unprofiledLabel;
    private JLabel unrecordedLabel;
    private DropDownMenu trackingMenu;
    private MenuButton enableFilteredButton;
    private DescriptionPanel trackingHint;

    public AsyncTrackingPanel(CallTreePanel callTree, FrontendFrame frontend) {
        this.callTree = callTree;
        this.frontend = frontend;
        typesLabel = new StyledLabel();
        unprofiledLabel = new JLabel(CommonMessages.getString("unprofiled.calls.detected.label"));
        unrecordedLabel = new JLabel(CommonMessages.getString("unrecorded.calls.detected.label"));
        trackingMenu = new DropDownMenu();
        enableFilteredButton = new MenuButton(CommonMessages.getString("track.unprofiled.calls.menu"), MenuButton.DEFAULT_MODE, trackingMenu);
        enableFilteredButton.setName(ENABLE_FILTERED_BUTTON_NAME);
        trackingHint = new DescriptionPanel(""); //NON-NLS

        //noinspection ThisEscapedInObjectConstruction
        frontend.getTrackingEvents().addListener(this);
    }

    @Override
    public void onTrackingChanged(TrackingConfig tracking) {
        updateTracking(tracking);
    }

    /**
     * Adds the row's components to the given panel using string layout constraints: "newline"
     * starts a new row for the caption, "split" lets the following components share the type
     * label's cell, and the trailing empty label takes the remaining width with "growx". The final
     * update sets each widget's visibility from the current config.
     */
    public void layoutInto(JPanel panel) {
        final JLabel asyncLabel = new JLabel(CommonMessages.getString("async.tracking.label"));
        panel.add(ComponentBinder.alignWith((Component) asyncLabel, (JComponent) typesLabel), "newline, h " + LayoutMetrics.ROW_HEIGHT);

        panel.add(typesLabel, "split");

        // The tracking-info provider is optional; when the lookup yields null its component is
        // left out and the rest of the row is unchanged.
        final ComponentProvider provider = callTree.getServices().lookup(TrackingInfoProvider.class, true);
        if (provider != null) {
            panel.add(ComponentBinder.alignWith((Component) provider.getComponent(), (JComponent) typesLabel), "gapleft para");
        }
        panel.add(unprofiledLabel);
        panel.add(enableFilteredButton);
        panel.add(trackingHint);
        // The unrecorded-calls label is added with a help tooltip; whether it shows is decided
        // later by updateTracking.
        HelpTooltips.addWithHelp(unrecordedLabel, panel, CommonMessages.getText("tracking.previously.started.detected", //NON-NLS
                "Some Kotlin coroutines have been started before CPU recording was started. Async tracking does not work for these coroutines.<p>" + //NON-NLS
                        "Consider starting recording at startup to capture all Kotlin coroutines.</p>")); //NON-NLS

        panel.add(ComponentBinder.alignWith(new JLabel(), (JComponent) typesLabel), "growx");

        updateTracking(frontend.getProfilingController().getTrackingConfig());
    }

    /**
     * Null tracking or an empty set of active types hides every widget. Otherwise it builds the
     * bold list of active types, decides which warnings to show, rebuilds the menu and hint, and
     * revalidates the parent because visibilities may have changed.
     */
    private void updateTracking(TrackingConfig tracking) {
        Collection<TrackedType> activeTypes = tracking != null ? tracking.getActiveTypes() : Collections.<TrackedType>emptyList();
        if (!activeTypes.isEmpty()) {
            StringBuilder displayString = new StringBuilder("{");
            int i = 0;
            // Builds markup such as "{A, B and C:b}": a comma before each name except the last,
            // and the localized "and" before the last. With three types A, B, C the loop runs out
            // with i = 3.
            for (Iterator<TrackedType> actTypeIter = activeTypes.iterator(); actTypeIter.hasNext(); i++) {
                TrackedType actType = actTypeIter.next();
                if (i > 0) {
                    displayString.append(i == activeTypes.size() - 1 ? " " + TextLists.Conjunction.AND.getDisplayName() + " " : ", ");
                }
                displayString.append(StyledLabelUtil.escape(actType.toString()));

                // show at most two types by name if there are more than three
                if (i == 1 && activeTypes.size() > 3) {
                    break;
                }
            }
            // ":b}" closes the StyledLabelBuilder markup opened with "{", so the type names render
            // in bold.
            displayString.append(":b}");

            int remaining = activeTypes.size() - (i + 1);
            if (remaining > 0) {
                displayString.append(" ");
                displayString.append(CommonMessages.getString("and.0.other.tracking.types.label", remaining));
            }

            // Old style ranges are cleared before new styled text is set, so ranges from the
            // previous text are not kept.
            typesLabel.clearStyleRanges();
            StyledLabelBuilder.setStyledText(typesLabel, displayString.toString());
            typesLabel.setVisible(true);

            // A type counts only when unprofiled calls were seen for it and tracking from
            // unprofiled classes is still off for it. tracking is non-null here because
            // activeTypes was non-empty.
            boolean executorEnabledInSnapshot = tracking.hasUnprofiledExecutorCalls() && !tracking.isExecutorTrackedFromUnprofiled();
            boolean coroutinesEnabledInSnapshot = tracking.hasUnprofiledCoroutineCalls() && !tracking.isCoroutineTrackedFromUnprofiled();
            // True for a snapshot unless the system property is set; then the label and a hint to
            // change the session settings and record again replace the button.
            boolean needsFilteredTracking = frontend.getSessionState().isSnapshot() && !Boolean.getBoolean(LIVE_NOTIFICATION_PROPERTY);
            final boolean isVisible = executorEnabledInSnapshot || coroutinesEnabledInSnapshot;

            trackingHint.setVisible(isVisible);
            enableFilteredButton.setVisible(isVisible && !needsFilteredTracking);
            unprofiledLabel.setVisible(isVisible && needsFilteredTracking);
            unrecordedLabel.setVisible(tracking.hasUnrecordedCalls());

            // The menu is emptied on every update, so each call leaves at most one item per type
            // rather than adding duplicates.
            trackingMenu.removeAll();
            if (isVisible) {
                List<String> notTrackedTypes = new ArrayList<String>();
                if (executorEnabledInSnapshot) {
                    addMenuItem(TrackedType.EXECUTOR, notTrackedTypes);
                }
                if (coroutinesEnabledInSnapshot) {
                    addMenuItem(TrackedType.KOTLIN_COROUTINES, notTrackedTypes);
                }
                // notTrackedTypes now holds the bold names of the types that got menu items,
                // executor first, then coroutines.
                trackingHint.setWrappedText(buildHint(needsFilteredTracking, notTrackedTypes), 300);
            }

            // Visibility changes alter the layout, so the parent is invalidated and validated
            // again. Before layoutInto the label has no parent and this step is skipped.
            Container parent = typesLabel.getParent();
            if (parent != null) {
                parent.invalidate();
                parent.validate();
            }
        } else {
            typesLabel.setVisible(false);
            trackingHint.setVisible(false);
            unprofiledLabel.setVisible(false);
            unrecordedLabel.setVisible(false);
            enableFilteredButton.setVisible(false);
        }
    }

    /**
     * Joins the untracked type names with "and" into the first paragraph. It then appends either
     * the instruction to change the session setting and record again (when filtered tracking is
     * needed) or the pointer to the button.
     */
    private String buildHint(boolean needsFilteredTracking, List<String> notTrackedTypes) {
        String hint = CommonMessages.getString("calls.from.unprofiled.detected.for.0.async.tracking", new Object[]{TextLists.join(notTrackedTypes, TextLists.Conjunction.AND)})  //NON-NLS
                + ComponentBinder.getParagraphSeparator();
        hint += needsFilteredTracking
                ? CommonMessages.getText("enable.untracked.strings.for.snapshot", "To enable tracking of those unprofiled calls, go to the " + //NON-NLS
                "\"CPU profiling\" tab of the session settings dialog, change the \"Track calls from non-profiled classes\" setting " + //NON-NLS
                "and record the snapshot again.") //NON-NLS
                : CommonMessages.getText("enable.untracked.strings.live", "To enable tracking of those unprofiled calls, click the button on the left."); //NON-NLS
        return hint;
    }

    /**
     * Records the type's bold name for the hint and adds a menu item. After the user confirms, the
     * item turns on tracking from unprofiled classes for that type in the session configuration,
     * applies the settings and shows a notification.
     */
    private void addMenuItem(final TrackedType actType, List<String> notTrackedTypes) {
        notTrackedTypes.add("<b>" + actType.toString() + "</b>");
        JMenuItem actionItem = new JMenuItem(CommonMessages.getString("for.0.tracking.type.action", new Object[]{actType.toString()})); //NON-NLS
        actionItem.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                if (ConfirmDialogs.confirm((JComponent) callTree, CommonMessages.getString("enable.async.tracking.from.unprofiled.classes.alert"), CommonMessages.getText("enable.async.tracking.from.unprofiled.classes.message", //NON-NLS
                        "Do you want to enable async tracking from unprofiled classes for {0,comment:tracking type}?\n\n" + //NON-NLS
                                "This will increase overhead. It is only recommended to do this if you are missing expected async calls.") //NON-NLS
                        .format(actType), ConfirmOption.PROCEED, ConfirmOption.CANCEL, 3).isConfirmed()) {
                    Session sessionConf = frontend.getSessionConf();
                    // updateTracking passes only EXECUTOR and KOTLIN_COROUTINES; any other type
                    // throws with its name.
                    switch (actType) {
                        case EXECUTOR:
                            sessionConf.setExecutorTrackingFromUnprofiled(true);
                            break;
                        case KOTLIN_COROUTINES:
                            sessionConf.setCoroutineTrackingFromUnprofiled(true);
                            break;
                        default:
                            throw new RuntimeException(actType.name());
                    }
                    // Settings are applied only after the flag has been changed, so the new value
                    // is included.
                    frontend.getSessionState().applySettings();
                    frontend.getProfilingController().showNotification(CommonMessages.getString("calls.from.unprofiled.are.now.tracked.for.0.label", actType)); //NON-NLS
                }
            }
        });
        trackingMenu.add(actionItem);
    }

    /**
     * Removes the listener added in the constructor; after this the panel receives no further
     * tracking events.
     */
    public void dispose() {
        frontend.getTrackingEvents().removeListener(this);
    }
}
