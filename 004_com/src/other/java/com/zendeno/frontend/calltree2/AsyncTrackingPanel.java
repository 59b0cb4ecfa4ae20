/*
 * Keeps a row of async tracking widgets in sync with the session's TrackingState: a bold list of
 * enabled tracking types, the inline-async button, notices for unprofiled and unrecorded calls,
 * and a popup button whose menu enables tracking from unprofiled classes. It registers with the
 * tracking registry on construction and redraws on each onChanged until unsubscribe removes it.
 * addTo must place the widgets before a non-empty state arrives, because updateView revalidates
 * typesLabel's parent. Menu items confirm with the user, set the matching session config flag,
 * reapply tracking and post a status message.
 */
package com.zendeno.frontend.calltree2;

import static com.zendeno.frontend.FrontendMessages.getBoldArgumentsFormat;
import static com.zendeno.frontend.FrontendMessages.getBoldArgumentsHtml;
import static com.zendeno.frontend.FrontendMessages.getFormat;
import static com.zendeno.frontend.FrontendMessages.message;

import com.welneria.framework.text.ListFormatter;
import com.welneria.framework.gui.StyledLabelUtil;
import com.welneria.framework.gui.GuiUtils;
import com.welneria.framework.gui.UiConstants;
import com.welneria.framework.gui.HelpIcons;
import com.welneria.framework.gui.PopupButton;
import com.welneria.framework.gui.DialogOption;
import com.welneria.framework.gui.TreeEditSupport;
import com.jidesoft.swing.StyledLabel;
import com.jidesoft.swing.StyledLabelBuilder;
import com.zendeno.backend.SessionConfig;
import com.zendeno.core.comm.state.TrackingState;
import com.zendeno.core.comm.request.TrackingType;
import com.zendeno.frontend.FrontendDialogs;
import com.zendeno.frontend.MainWindow;
import com.zendeno.frontend.actions.TrackingListener;
import com.zendeno.frontend.backtrace.view.NodeBuilder;
import com.zendeno.frontend.actions3.InlineAsyncAction;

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
     * Read with Boolean.getBoolean; when true, the popup button is offered during snapshot
     * recording instead of only the notice label.
     */
    public static final String LIVE_FILTERED_PROPERTY = "zendeno.liveFilteredTrackingNotificationsForSnapshots";
    public static final String FILTERED_BUTTON_NAME = "enableFilteredButton";

    private StyledLabel typesLabel;
    private NodeBuilder sessionView;
    private MainWindow session;
    private JLabel unprofiledLabel;
    private JPopupMenu popupMenu;
    private PopupButton filteredButton;
    private TreeEditSupport messageLabel;
    private JLabel unrecordedLabel;

    public AsyncTrackingPanel(NodeBuilder sessionView, MainWindow session) {
        this.sessionView = sessionView;
        this.session = session;
        typesLabel = new StyledLabel();
        unprofiledLabel = new JLabel(message("unprofiled.calls.detected.label"));
        unrecordedLabel = new JLabel(message("unrecorded.calls.detected.label"));
        popupMenu = new JPopupMenu();
        filteredButton = new PopupButton(message("track.unprofiled.calls.menu"), PopupButton.DEFAULT_ARROW, popupMenu);
        filteredButton.setName(FILTERED_BUTTON_NAME);
        messageLabel = new TreeEditSupport("");
        session.getTrackingRegistry().addListener(this);
    }

    @Override
    public void onChanged(TrackingState trackingState) {
        updateView(trackingState);
    }

    public void addTo(JPanel panel) {
        // The caption is bound to typesLabel, so it appears and disappears with it.
        panel.add(GuiUtils.bindEnabledAndVisible(new JLabel(message("async.tracking.label")), typesLabel), "newline, h " + UiConstants.comboBoxHeight);
        panel.add(typesLabel, "split");
        panel.add(GuiUtils.bindEnabledAndVisible(sessionView.getButtonPanel().findButton(InlineAsyncAction.class, true).getComponent(), typesLabel), "gapleft para");
        panel.add(unprofiledLabel);
        panel.add(filteredButton);
        panel.add(messageLabel);
        HelpIcons.addWithHelp(unrecordedLabel, panel, message("tracking.previously.started.detected", "Some Kotlin coroutines have been started before CPU recording was started. Async tracking does not work for these coroutines.<p>Consider starting recording at startup to capture all Kotlin coroutines.</p>"));
        panel.add(GuiUtils.bindEnabledAndVisible(new JLabel(), typesLabel), "growx");

        // Initial state comes from the status panel instead of waiting for the first change event.
        TrackingState trackingState = session.getStatusPanel().getTrackingState();
        updateView(trackingState);
    }

    private void updateView(TrackingState trackingState) {
        // A null state counts as no types, which hides every widget in the else branch.
        Collection<TrackingType> enabledTypes = trackingState != null ? trackingState.getTrackingTypes() : Collections.<TrackingType>emptyList();
        if (!enabledTypes.isEmpty()) {
            // Names go inside "{...:b}" so StyledLabelBuilder renders them bold.
            StringBuilder text = new StringBuilder("{");
            int i = 0;
            for (TrackingType enabledType : enabledTypes) {
                // ", " between names and the localized conjunction before the last one, e.g. three
                // types give "A, B and C".
                if (i > 0)
                    text.append(i == enabledTypes.size() - 1 ? " " + ListFormatter.Conjunction.AND.getText() + " " : ", ");
                text.append(StyledLabelUtil.escape(enabledType.toString()));
                // with more than three types, only the first two are listed by name
                if (++i == 2 && enabledTypes.size() > 3) break;
            }
            text.append(":b}");
            // i counts the names listed, e.g. five types stop after two and leave more = 3, while
            // three types list all and leave more = 0.
            int more = enabledTypes.size() - i;
            if (more > 0) {
                text.append(" ");
                text.append(getBoldArgumentsFormat("and.0.other.tracking.types.label", more));
            }
            // Old style ranges are cleared so earlier bold spans do not carry over into the new
            // text.
            typesLabel.clearStyleRanges();
            StyledLabelBuilder.setStyledText(typesLabel, text.toString());
            typesLabel.setVisible(true);

            // A notice is needed for a type that was detected but is not enabled.
            boolean executorMsg = trackingState.isExecutorDetected() && !trackingState.isExecutorEnabled();
            boolean coroutineMsg = trackingState.isCoroutineDetected() && !trackingState.isCoroutineEnabled();
            // During snapshot recording only the explanatory label is shown unless the system
            // property is set.
            boolean showLiveLabelOnly = session.getTrackingController().isSnapshotRecording() && !Boolean.getBoolean(LIVE_FILTERED_PROPERTY);
            boolean show = executorMsg || coroutineMsg;
            messageLabel.setVisible(show);
            // The popup button and the unprofiled label are mutually exclusive for the same
            // condition.
            filteredButton.setVisible(show && !showLiveLabelOnly);
            unprofiledLabel.setVisible(show && showLiveLabelOnly);
            unrecordedLabel.setVisible(trackingState.hasUnrecordedCalls());

            // The menu is rebuilt on every update, with one item for each type that needs a
            // notice.
            popupMenu.removeAll();
            if (show) {
                List<String> types = new ArrayList<String>();
                if (executorMsg) addTypeMenuItem(TrackingType.EXECUTOR, types);
                if (coroutineMsg) addTypeMenuItem(TrackingType.KOTLIN_COROUTINES, types);
                String msg = buildMessage(showLiveLabelOnly, types);
                messageLabel.setMessage(msg, 300);
            }

            // Relayout is needed after the visibility changes above.
            typesLabel.getParent().invalidate();
            typesLabel.getParent().validate();
        }
        else {
            typesLabel.setVisible(false);
            messageLabel.setVisible(false);
            unprofiledLabel.setVisible(false);
            unrecordedLabel.setVisible(false);
            filteredButton.setVisible(false);
        }
    }

    private String buildMessage(boolean showLiveLabelOnly, List<String> types) {
        // The types are joined with "and", then a double line break, then an instruction matching
        // the snapshot or live case.
        String text = message("calls.from.unprofiled.detected.for.0.async.tracking", ListFormatter.join(types, ListFormatter.Conjunction.AND)) + GuiUtils.doubleLineBreak();
        if (showLiveLabelOnly)
            text += message("enable.untracked.strings.for.snapshot", "To enable tracking of those unprofiled calls, go to the \"CPU profiling\" tab of the session settings dialog, change the \"Track calls from non-profiled classes\" setting and record the snapshot again.");
        else
            text += message("enable.untracked.strings.live", "To enable tracking of those unprofiled calls, click the button on the left.");
        return text;
    }

    private void addTypeMenuItem(TrackingType trackingType, List<String> types) {
        // The bolded name goes into the message list; the menu item label uses the plain name.
        types.add("<b>" + trackingType.toString() + "</b>");
        JMenuItem item = new JMenuItem(message("for.0.tracking.type.action", trackingType.toString()));
        // Only EXECUTOR and KOTLIN_COROUTINES reach here from updateView; any other type throws in
        // the switch.
        item.addActionListener(e -> {
            String confirmationMsg = message("enable.async.tracking.from.unprofiled.classes.alert");
            String text = getFormat("enable.async.tracking.from.unprofiled.classes.message", "Do you want to enable async tracking from unprofiled classes for {0,comment:tracking type}?\n\nThis will increase overhead. It is only recommended to do this if you are missing expected async calls.").format(trackingType);
            if (FrontendDialogs.showEnumDialog((JComponent) sessionView, confirmationMsg, text, DialogOption.PROCEED, DialogOption.CANCEL, 3).isAccepted()) {
                SessionConfig sessionConfig = session.getSessionConf();
                switch (trackingType) {
                    case EXECUTOR:
                        sessionConfig.setExecutorTracking(true);
                        break;
                    case KOTLIN_COROUTINES:
                        sessionConfig.setKotlinCoroutineTracking(true);
                        break;
                    default:
                        throw new RuntimeException(trackingType.name());
                }
                // Runs after the config flag is set, so the reapplied tracking sees the new
                // setting.
                session.getTrackingController().reapplyTracking();

                session.getStatusPanel().showMessage(getBoldArgumentsHtml("calls.from.unprofiled.are.now.tracked.for.0.label", trackingType));
            }
        });
        popupMenu.add(item);
    }

    public void unsubscribe() {
        session.getTrackingRegistry().removeListener(this);
    }
}
