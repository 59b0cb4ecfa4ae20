/*
 * Shows which async tracking types are active and warns when executor or Kotlin coroutine calls
 * were detected but are not tracked. The panel registers itself with the session's tracking source
 * on construction and stays registered until unregister is called. Each notification, and the
 * initial call from addToPanel, runs updateNotices. That method rebuilds the bold type summary and
 * chooses between an enable dropdown and a plain "unprofiled" label. It also rebuilds the
 * dropdown's popup menu, whose items ask for confirmation and then switch on unprofiled tracking
 * in the session config.
 */
package com.zendeno.frontend.calltree.tracking;

import com.welneria.framework.gui.ButtonOption;
import com.welneria.framework.gui.EditorUiUtils;
import com.welneria.framework.gui.HelpText;
import com.welneria.framework.gui.NoticeBox;
import com.welneria.framework.gui.ToggleMenuButton;
import com.welneria.framework.util.TextUtils;
import com.jidesoft.swing.StyledLabel;
import com.jidesoft.swing.StyledLabelBuilder;
import com.zendeno.config.SessionConfig;
import com.zendeno.core.protocol.config.TrackingConfig;
import com.zendeno.core.calltree.request.TrackingType;
import com.zendeno.frontend.DialogUtil;
import com.zendeno.frontend.FrontendContext;
import com.zendeno.frontend.session.tracking.TrackingListener;
import com.zendeno.frontend.views.calltree.async.AsyncTrackingView;
import com.zendeno.frontend.analysis.actions.InlineAsyncAction;

import java.awt.Container;
import java.awt.Font;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;

import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JMenuItem;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;

public class AsyncTrackingPanel implements TrackingListener {
    /**
     * Read through Boolean.getBoolean, so only the value "true" counts; when it is set, the enable
     * button is offered even while live is enabled.
     */
    public static final String LIVE_FILTER_PROPERTY = "zendeno.liveFilteredTrackingNotificationsForSnapshots";
    /**
     * Public so other code can locate the dropdown button by component name.
     */
    public static final String FILTERED_BUTTON_NAME = "enableFilteredButton";
    private StyledLabel asyncLabel;
    private AsyncTrackingView callTreeView;
    private FrontendContext session;
    private JLabel unprofiledLabel;
    private JLabel unrecordedLabel;
    private JPopupMenu popupMenu;
    private ToggleMenuButton enableButton;
    private NoticeBox noticeLabel;

    public AsyncTrackingPanel(AsyncTrackingView view, FrontendContext context) {
        this.callTreeView = view;
        session = context;
        asyncLabel = new StyledLabel();
        unprofiledLabel = new JLabel("Unprofiled calls detected");
        unrecordedLabel = new JLabel("Unrecorded calls detected");
        popupMenu = new JPopupMenu();
        enableButton = new ToggleMenuButton("Track unprofiled calls", ToggleMenuButton.STYLE_DROPDOWN, popupMenu);
        enableButton.setName(FILTERED_BUTTON_NAME);
        noticeLabel = new NoticeBox("");
        // Registration happens here, so every instance must later call unregister to stop
        // receiving tracking changes.
        context.getTrackingSource().addListener(this);
    }

    @Override
    public void onTrackingChanged(TrackingConfig config) {
        updateNotices(config);
    }

    /**
     * updateNotices revalidates the parent of asyncLabel, so this method has to add the label to a
     * container before any tracking notification reaches the panel.
     */
    public void addToPanel(JPanel panel) {
        panel.add(EditorUiUtils.createLabeledRow(new JLabel("Async tracking:"), asyncLabel), "newline");
        panel.add(asyncLabel, "split, spanx");
        panel.add(EditorUiUtils.createLabeledRow(callTreeView.getAsyncControls().findView(InlineAsyncAction.class, true).getComponent(), asyncLabel), "gapleft para");
        panel.add(unprofiledLabel);
        panel.add(enableButton);
        panel.add(noticeLabel);
        HelpText.attachHelp(unrecordedLabel, panel,
                          "Some Kotlin coroutines have been started before CPU recording was started. " +
                          "Async tracking does not work for these coroutines.<p>Consider starting recording at startup to " +
                          "capture all Kotlin coroutines.");
        panel.add(EditorUiUtils.createLabeledRow(new JLabel(), asyncLabel), "growx");

        // Brings the widgets in line with the configuration that already exists, because the
        // listener only reports later changes.
        updateNotices(session.getNotifications().getTrackingConfig());
    }

    private void updateNotices(TrackingConfig config) {
        // A null config is treated like an empty set of active types, which takes the branch that
        // hides every widget.
        Collection<TrackingType> trackingTypes = config != null ? config.getActiveTypes() : Collections.emptyList();
        if (!trackingTypes.isEmpty()) {
            StyledLabelBuilder builder = new StyledLabelBuilder();
            // Counts the names written so far; the count picks the separator and, after the loop,
            // gives how many types were left unnamed.
            int asyncType = 0;
            for (TrackingType type : trackingTypes) {
                if (asyncType > 0) {
                    // The last name gets " and ", the others ", ": with three types A, B, C the
                    // text is "A, B and C", and with two it is "A and B".
                    builder.add(asyncType == (trackingTypes.size() - 1) ? " and " : ", ", Font.BOLD);
                }
                builder.add(type.toString(), Font.BOLD);
                asyncType++;

                // with more than three types, only the first two are named
                if (asyncType == 2 && trackingTypes.size() > 3) {
                    break;
                }
            }
            int remainingCount = trackingTypes.size() - asyncType;
            if (remainingCount > 0) {
                builder.add(" and ");
                builder.add(String.valueOf(remainingCount), Font.BOLD);
                builder.add(" other tracking types");
            }
            // Old style ranges are cleared first so bold spans from a previous, longer text do not
            // carry over.
            asyncLabel.clearStyleRanges();
            builder.configure(asyncLabel);
            asyncLabel.setVisible(true);

            // A warning applies only to a kind that was detected but is not tracked; a kind that
            // is already tracked adds no menu item.
            boolean executorDetectedButUntracked = config.isExecutorDetected() && !config.isExecutorTracked();
            boolean coroutinesDetectedButUntracked = config.isCoroutineDetected() && !config.isCoroutineTracked();
            boolean liveNotifications = session.getSessionState().isLiveEnabled() && !Boolean.getBoolean(LIVE_FILTER_PROPERTY);
            boolean asyncWarnings = executorDetectedButUntracked || coroutinesDetectedButUntracked;

            noticeLabel.setVisible(asyncWarnings);
            // The button and the unprofiled label are never shown together: with live
            // notifications the user gets the label and settings instructions, otherwise the
            // dropdown to enable tracking directly.
            enableButton.setVisible(asyncWarnings && !liveNotifications);
            unprofiledLabel.setVisible(asyncWarnings && liveNotifications);

            unrecordedLabel.setVisible(config.hasUnrecordedCalls());

            // The menu is emptied on every update so items for kinds that are now tracked
            // disappear.
            popupMenu.removeAll();
            if (asyncWarnings) {
                ArrayList<String> types = new ArrayList<String>();
                if (executorDetectedButUntracked) {
                    addEnableItem(TrackingType.EXECUTOR, types);
                }
                if (coroutinesDetectedButUntracked) {
                    addEnableItem(TrackingType.KOTLIN_COROUTINES, types);
                }

                StringBuilder noticeHtml = new StringBuilder();
                noticeHtml.append("<html>Calls from unprofiled classes have been detected for ");
                // types holds the bold names added by addEnableItem, in executor-then-coroutine
                // order.
                TextUtils.joinList(types, noticeHtml);
                noticeHtml.append(" async tracking.<p>To " +
                                  "enable tracking of those unprofiled calls, ");
                if (liveNotifications) {
                    noticeHtml.append("go to the \"CPU profiling\" tab of the session settings dialog, change the \"Track calls " +
                                      "from non-profiled classes\" setting and record the snapshot again.");
                } else {
                    noticeHtml.append("click the button on the left.");
                }
                noticeLabel.setMessage(noticeHtml.toString(), 300);
            }

            // Visibility changes alter the layout, so the container is revalidated right away.
            Container parent = asyncLabel.getParent();
            parent.invalidate();
            parent.validate();

        } else {
            asyncLabel.setVisible(false);
            noticeLabel.setVisible(false);
            unprofiledLabel.setVisible(false);
            unrecordedLabel.setVisible(false);
            enableButton.setVisible(false);
        }
    }

    /**
     * Adds the bold type name to the notice's list and a menu item that, once confirmed, turns on
     * unprofiled tracking for that kind, applies the session changes and shows a confirmation
     * message.
     */
    private void addEnableItem(final TrackingType type, List<String> types) {
        types.add("<b>" + type.toString() + "</b>");
        JMenuItem menuItem = new JMenuItem("For " + type.toString());
        menuItem.addActionListener((e) -> {
            String question = "Do you want to enable async tracking from unprofiled classes for " + type + "?\n\n" +
                              "This will increase overhead. It is only recommended to do this if you are missing expected async calls.";
            if (DialogUtil.confirm((JComponent)callTreeView, "Enable async tracking from unprofiled classes", question,
                                ButtonOption.PROCEED, ButtonOption.CANCEL, 3).isConfirmed()) {
                SessionConfig sessionConf = session.getSessionConf();
                // Only EXECUTOR and KOTLIN_COROUTINES are handled; any other type throws a
                // RuntimeException carrying the type name, and updateNotices passes only these
                // two.
                switch (type) {
                    case EXECUTOR:
                        sessionConf.setTrackUnprofiledExecutorCalls(true);
                        break;
                    default:
                        throw new RuntimeException(type.name());
                    case KOTLIN_COROUTINES:
                        sessionConf.setTrackUnprofiledCoroutineCalls(true);
                        break;
                }
                // The config flag alone does not take effect; applyChanges pushes the modified
                // session settings.
                session.getSessionState().applyChanges();

                session.getNotifications().showMessage("<html>Calls from unprofiled classes are now tracked for <b>" + type + "<b>");
            }
        });
        popupMenu.add(menuItem);
    }

    /**
     * Detaches from the tracking source that the constructor registered with.
     */
    public void unregister() {
        session.getTrackingSource().removeListener(this);
    }
}
