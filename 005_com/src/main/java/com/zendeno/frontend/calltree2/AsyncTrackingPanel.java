/*
 * Shows which async tracking types the current filter set includes and, when calls from unprofiled
 * code were filtered out, offers a way to enable tracking for them. The constructor builds the
 * components and registers the panel as a filter-set listener. addComponents places them in a
 * caller's panel and runs the first update. Every later filter-set change calls update again,
 * which rewrites the bold list of type names and switches the labels, button and help text on or
 * off. For live sessions the button's menu holds one item per filtered tracking type, and each
 * item changes the session configuration after confirmation.
 */
package com.zendeno.frontend.calltree2;

import com.welneria.framework.gui.ConfirmChoice;
import com.welneria.framework.gui.DefaultPopupMenu;
import com.welneria.framework.gui.HelpLabel;
import com.welneria.framework.gui.HelpTooltips;
import com.welneria.framework.gui.PopupMenuButton;
import com.welneria.framework.gui.StyledLabelUtil;
import com.welneria.framework.gui.SwingUtils;
import com.welneria.framework.gui.ThemeColors;
import com.welneria.framework.text.TextUtils;
import com.jidesoft.swing.StyledLabel;
import com.jidesoft.swing.StyledLabelBuilder;
import com.zendeno.core.calltree.request.TrackingType;
import com.zendeno.core.snapshot.FilterSet;
import com.zendeno.frontend.DialogUtil;
import com.zendeno.frontend.FrontendContext;
import com.zendeno.frontend.analysis.views.InlineAsyncAction;
import com.zendeno.frontend.analysis.views.NodeAction;
import com.zendeno.frontend.async.hotspots.BacktraceDataSource;
import com.zendeno.frontend.bookmarks.CommonMessages;
import com.zendeno.frontend.events.FilterSetListener;
import com.zendeno.settings.SessionConfig2;

import java.awt.Container;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;

import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JMenuItem;
import javax.swing.JPanel;

public class AsyncTrackingPanel implements FilterSetListener {

    /**
     * Component name given to the enable button so it can be found by name.
     */
    public static final String FILTERED_BUTTON_NAME = "enableFilteredButton";
    
    /**
     * System property read with Boolean.getBoolean in update. When it is true, snapshot sessions
     * get the same enable button as live sessions instead of the static unprofiled label.
     */
    public static final String LIVE_FILTERED_PROPERTY = "zendeno.liveFilteredTrackingNotificationsForSnapshots";
    
    /**
     * Holds the bold list of included tracking types and is also the baseline reference for the
     * other components in its row.
     */
    private StyledLabel notesLabel;
    /**
     * Shown instead of the enable button when the session is a snapshot.
     */
    private JLabel unprofiledLabel;
    /**
     * Its visibility follows filterSet.isExpanded(), independently of the other detail components.
     */
    private JLabel unrecordedLabel;
    /**
     * Rebuilt from scratch on every update; it holds one item per filtered tracking type.
     */
    private DefaultPopupMenu menu;
    private PopupMenuButton enableFilteredButton;
    /**
     * Help text naming the types that had unprofiled calls and explaining how to enable tracking
     * for them.
     */
    private HelpLabel detailPanel;
    /**
     * Supplies the inline async action and is the parent of the confirmation dialog, so it must be
     * a JComponent at runtime.
     */
    private BacktraceDataSource view;
    private FrontendContext frontend;

    public AsyncTrackingPanel(BacktraceDataSource view, FrontendContext frontend) {
        this.view = view;
        this.frontend = frontend;

        notesLabel = new StyledLabel();
        unprofiledLabel = new JLabel(CommonMessages.getString("unprofiled.calls.detected.label"));
        unrecordedLabel = new JLabel(CommonMessages.getString("unrecorded.calls.detected.label"));
        menu = new DefaultPopupMenu();
        enableFilteredButton = new PopupMenuButton(CommonMessages.getString("track.unprofiled.calls.menu"), PopupMenuButton.DEFAULT_STYLE, menu);
        enableFilteredButton.setName(FILTERED_BUTTON_NAME);
        detailPanel = new HelpLabel("");

        // Registration happens here, so update may run before addComponents has placed anything;
        // the parent null check in update covers that case. The listener stays registered until
        // unregister is called.
        frontend.getFilterSetListeners().add(this);
    }

    @Override
    public void filterSetChanged(FilterSet filterSet) {
        update(filterSet);
    }

    public void addComponents(JPanel panel) {
        // The heading starts a new row; notesLabel then splits that row so the optional action,
        // labels, button and help all share it.
        panel.add(SwingUtils.alignBaseline(new JLabel(CommonMessages.getString("async.tracking.label")), notesLabel), "newline, h " + ThemeColors.ROW_HEIGHT);
        panel.add(notesLabel, "split, h " + ThemeColors.ROW_HEIGHT);
        // The inline async action is optional; without it the row simply lacks that component.
        NodeAction asyncAction = view.getDataSource3().findAction(InlineAsyncAction.class, true);
        if (asyncAction != null) {
            panel.add(SwingUtils.alignBaseline(asyncAction.createComponent(), notesLabel), "gapleft para");
        }

        panel.add(unprofiledLabel);
        panel.add(enableFilteredButton);
        panel.add(detailPanel);
        HelpTooltips.addWithHelp(unrecordedLabel, panel, CommonMessages.getHtml("tracking.previously.started.detected", "Some Kotlin coroutines have been started before CPU recording was started. Async tracking does not work for these coroutines."
                + "<p>Consider starting recording at startup to capture all Kotlin coroutines.</p>"));
        // Empty baseline-aligned label that takes the remaining width through growx.
        panel.add(SwingUtils.alignBaseline(new JLabel(), notesLabel), "growx");

        // Initial refresh from the session's current filter set, because no change event may
        // arrive before the panel is shown.
        update(frontend.getSession().getFilterSet());
    }

    /**
     * A null filter set, or one with no included tracking types, hides every component. The
     * filterSet calls in the non-empty branch therefore never see null.
     */
    private void update(FilterSet filterSet) {
        Collection<TrackingType> trackingTypes = filterSet != null ? filterSet.getIncludedView() : Collections.emptyList();

        if (!trackingTypes.isEmpty()) {

            // Builds StyledLabelBuilder markup in which the ":b}" suffix makes the whole list
            // bold. With "and" standing for Conjunction.AND, one type gives "{A:b}", two give "{A
            // and B:b}" and three give "{A, B and C:b}". Four or more stop after "{A, B:b}" and
            // append the count of the remaining types.
            StringBuilder str = new StringBuilder("{");
            int counter = 0;
            for (TrackingType trackingType : trackingTypes) {

                if (counter > 0) {
                    // The separator before the last named type is the conjunction and all others
                    // are commas. With four or more types the loop breaks before the last index,
                    // so only a comma appears.
                    str.append(counter == trackingTypes.size() - 1 ? " " + TextUtils.Conjunction.AND.toString() + " " : ", ");
                }
                str.append(StyledLabelUtil.escape(trackingType.toString()));

                counter++;
                if (counter == 2 && trackingTypes.size() > 3) {
                    // with more than three types, only the first two are named
                    break;
                }
            }
            str.append(":b}");

            // counter is below the size only when the loop broke early; for example, five types
            // leave 3 for the "other tracking types" message.
            if (counter < trackingTypes.size()) {
                int numberMore = trackingTypes.size() - counter;
                str.append(" ").append(CommonMessages.getString("and.0.other.tracking.types.label", numberMore));
            }

            // Old style ranges are cleared so bold ranges from a previous, longer text do not
            // carry over.
            notesLabel.clearStyleRanges();
            StyledLabelBuilder.setStyledText(notesLabel, str.toString());
            notesLabel.setVisible(true);

            boolean isAsyncUnprofiledCodeFiltered = filterSet.isGrouped() && !filterSet.isFlattened();
            boolean isKotlinUnrecordedFiltered = filterSet.isSorted() && !filterSet.isDeduplicated();

            // With this system property, snapshot recordings can use live recordings behavior.
            boolean snapshotRecordings = frontend.getConnection().isSnapshot() && !Boolean.getBoolean(LIVE_FILTERED_PROPERTY);
            // The help text is shown for both session kinds. The enable button appears for live
            // sessions (or when the property is set) and the static label for snapshots, so
            // exactly one of the two is visible whenever boundDetail is true.
            boolean boundDetail = isAsyncUnprofiledCodeFiltered || isKotlinUnrecordedFiltered;
            detailPanel.setVisible(boundDetail);
            enableFilteredButton.setVisible(boundDetail && !snapshotRecordings);
            unprofiledLabel.setVisible(boundDetail && snapshotRecordings);
            unrecordedLabel.setVisible(filterSet.isExpanded());
            // Clearing first keeps items from earlier updates from piling up; addTrackingType
            // refills the menu below.
            menu.removeAll();

            if (boundDetail) {
                // Executor is added before coroutines, which fixes the order of names in the help
                // text and of the menu items.
                List<String> coloredNames = new ArrayList<>();
                if (isAsyncUnprofiledCodeFiltered) {
                    addTrackingType(TrackingType.EXECUTOR, coloredNames);
                }

                if (isKotlinUnrecordedFiltered) {
                    addTrackingType(TrackingType.KOTLIN_COROUTINES, coloredNames);
                }

                String detail = createDetailText(snapshotRecordings, coloredNames);
                detailPanel.setHelpText(detail, 300);
            }

            // Visibility changes alter the row's layout, so the parent is revalidated. The parent
            // is null until addComponents has run.
            final Container parent = notesLabel.getParent();
            if (parent != null) {
                parent.invalidate();
                parent.validate();
            }

        } else {
            notesLabel.setVisible(false);
            detailPanel.setVisible(false);
            unprofiledLabel.setVisible(false);
            unrecordedLabel.setVisible(false);
            enableFilteredButton.setVisible(false);
        }
    }

    /**
     * Combines the bold type names with an instruction that depends on the session kind. Snapshots
     * must be recorded again with the changed setting, while live sessions can use the button.
     */
    private String createDetailText(boolean snapshotRecordings, List<String> coloredNames) {

        String enable = CommonMessages.getString("calls.from.unprofiled.detected.for.0.async.tracking",
                TextUtils.joinWords(coloredNames, TextUtils.Conjunction.AND)) + SwingUtils.doubleLineBreak();

        if (snapshotRecordings)
            return enable + CommonMessages.getHtml("enable.untracked.strings.for.snapshot", "To enable tracking of those unprofiled calls, go to the \"CPU profiling\" tab of the session settings dialog, change the \"Track calls from non-profiled classes\" setting and record the snapshot again.");
        else
            return enable + CommonMessages.getHtml("enable.untracked.strings.live", "To enable tracking of those unprofiled calls, click the button on the left.");
    }

    private void addTrackingType(TrackingType trackingType, List<String> coloredNames) {
        // Bold HTML markup for the help text; createDetailText joins these entries with the AND
        // conjunction.
        coloredNames.add('<' + "b>" + trackingType.toString() + "</b>");

        JMenuItem enableTracking = new JMenuItem(CommonMessages.getString("for.0.tracking.type.action", trackingType.toString()));
        // The listener captures trackingType, so each menu item enables only its own type, and
        // nothing changes unless the user confirms.
        enableTracking.addActionListener(e -> {
            if (DialogUtil.confirm((JComponent) view,
                    CommonMessages.getString("enable.async.tracking.from.unprofiled.classes.alert"),
                    CommonMessages.buildText("enable.async.tracking.from.unprofiled.classes.message",
                            "Do you want to enable async tracking from unprofiled classes for {0,comment:tracking type}?\n\nThis will increase overhead. It is only recommended to do this if you are missing expected async calls.")
                            .format(trackingType),
                    ConfirmChoice.PROCEED,
                    ConfirmChoice.CANCEL,
                    3).isProceed()) {
                SessionConfig2 sessionConf = frontend.getSessionConf();
                // update passes in only EXECUTOR and KOTLIN_COROUTINES; any other type reaches the
                // default branch and throws.
                switch (trackingType) {
                    case EXECUTOR:
                        sessionConf.setExecutorUnprofiledTracking(true);
                        break;
                    case KOTLIN_COROUTINES:
                        sessionConf.setKotlinUnprofiledTracking(true);
                        break;
                    default:
                        throw new RuntimeException(trackingType.name());
                }

                // The changed configuration is sent to the connection before the confirmation
                // message is shown.
                frontend.getConnection().applySessionConfig();
                frontend.getSession().showMessage(CommonMessages.getString("calls.from.unprofiled.are.now.tracked.for.0.label", trackingType));
            }

        });
        menu.add(enableTracking);
    }

    /**
     * Removes the listener added in the constructor; after this, filter-set changes no longer
     * update the panel.
     */
    public void unregister() {
        frontend.getFilterSetListeners().remove(this);
    }

}
