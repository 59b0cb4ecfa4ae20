/*
 * One toolbar button whose meaning switches between attach, detach and IDE activation. A recording
 * flag swaps the attach/detach wording and icons for start/stop. The switchTo methods set the
 * state and relabel the button, and setRecording reapplies the current attach or detach look. Once
 * in IDE state, switchToDetach and setRecording leave it there; only switchToAttach moves it out.
 * actionPerformed dispatches on the state: attach and IDE activation go to the context, while
 * detach first asks for confirmation and then detaches through the event bus.
 */
package com.zendeno.frontend.recordings;

import com.welneria.framework.gui.BaseFrame;
import com.welneria.framework.gui.Messages;
import com.welneria.framework.gui.ToolbarAction;
import com.zendeno.frontend.Dialogs;
import com.zendeno.frontend.EventBus;
import com.zendeno.frontend.FrontendContext;
import com.zendeno.frontend.FrontendMessages;
import com.zendeno.settings3.Feature;

import java.awt.event.ActionEvent;

import javax.swing.Icon;

public class SessionAction extends ToolbarAction {

    public static final String detachLabel = FrontendMessages.getMessage("detach.session.action");

    public static final String stopLabel = FrontendMessages.getMessage("stop.session.action");

    public static final String startLabel = FrontendMessages.getMessage("start.session.action");

    public static final String attachLabel = FrontendMessages.getMessage("attach.session.action");

    private static final Icon detachedSmallIcon = Dialogs.loadIcon("detached_16.png");

    private static final Icon detachedLargeIcon = Dialogs.loadIcon("detached_24.png");

    private static final Icon attachedSmallIcon = Dialogs.loadIcon("attached_16.png");

    private static final Icon attachedLargeIcon = Dialogs.loadIcon("attached_24.png");

    private static final Icon startSmallIcon = Dialogs.loadIcon("start_16.png");

    private static final Icon startLargeIcon = Dialogs.loadIcon("start_24.png");

    private static final Icon stopSmallIcon = Dialogs.loadIcon("stop_16.png");

    private static final Icon stopLargeIcon = Dialogs.loadIcon("stop_24.png");

    private static final Icon ideSmallIcon = Dialogs.loadIcon("ide_16.png");

    private static final Icon ideLargeIcon = Dialogs.loadIcon("ide_24.png");

    private FrontendContext frame;

    /**
     * Only ATTACH and DETACH are relabelled by the recording flag; IDE always shows the same look.
     */
    private enum ActionState {
        ATTACH,
        DETACH,
        IDE
    }

    private ActionState state;

    /**
     * Chooses start/stop wording over attach/detach. It begins false, so the constructor shows the
     * attach look.
     */
    private boolean recording = false;

    public SessionAction(FrontendContext frame) {
        this.frame = frame;
        switchToAttach();
        // switchToAttach leaves enablement alone, so the button starts disabled.
        setEnabled(false);
    }

    @Override
    public void actionPerformed(ActionEvent e) {
        EventBus eventBus = frame.getEventBus();
        switch (state) {
            case ATTACH:
                frame.attachSession();
                break;
            case DETACH:
                // The title, the message and the feature passed last all follow the recording
                // flag. For example, while recording, the stop wording and SAVE_SNAPSHOT_ON_STOP
                // are used.
                DialogChoice choice = Dialogs.showChoiceDialog(
                    BaseFrame.getActiveWindow(),
                    recording
                        ? FrontendMessages.getMessage("save.snapshot.on.stop.alert")
                        : FrontendMessages.getMessage("save.snapshot.on.detach.alert"),
                    recording
                        ? FrontendMessages.getMessage("save.snapshot.on.stop.message")
                        : FrontendMessages.getMessage("save.snapshot.on.detach.message"),
                    DialogChoice.PROCEED,
                    DialogChoice.CANCEL,
                    3,
                    recording ? Feature.SAVE_SNAPSHOT_ON_STOP : Feature.SAVE_SNAPSHOT_ON_DETACH);
                // Read as PROCEED, or SAVE with a snapshot available; CANCEL or any other result
                // skips the detach.
                if (choice == DialogChoice.PROCEED || choice == DialogChoice.SAVE && SnapshotSaver.isSnapshotAvailable(frame)) {
                    eventBus.detach();
                }
                break;
            case IDE:
                frame.getIdeConnector().activate(frame.getSessionInfo());
                break;
        }
    }

    public void switchToDetach() {
        // IDE state ignores this call, so setRecording cannot pull the button out of IDE mode.
        if (state == ActionState.IDE) {
            return;
        }
        state = ActionState.DETACH;
        setName4(recording ? stopLabel : detachLabel);
        setToolbarText(recording ? FrontendMessages.getMessage("stop.session.toolbar") : FrontendMessages.getMessage("detach.session.toolbar"));
        putValue(SMALL_ICON, recording ? stopSmallIcon : detachedSmallIcon);
        putValue("largeIcon", recording ? stopLargeIcon : detachedLargeIcon);
        putValue(SHORT_DESCRIPTION, recording ? FrontendMessages.getMessage("stop.session.description") : FrontendMessages.getMessage("detach.session.description"));
    }

    public void switchToIde() {
        state = ActionState.IDE;
        setName4(FrontendMessages.getMessage("activate.ide.action"));
        setToolbarText(FrontendMessages.getMessage("activate.ide.toolbar"));
        putValue(SMALL_ICON, ideSmallIcon);
        putValue("largeIcon", ideLargeIcon);
        putValue(SHORT_DESCRIPTION, FrontendMessages.getMessage("activate.ide.description"));
        // Only this switch enables the button; the other two leave enablement as it was.
        setEnabled(true);
    }

    public void switchToAttach() {
        state = ActionState.ATTACH;
        setName4(recording ? startLabel : attachLabel);
        setToolbarText(recording ? FrontendMessages.getMessage("start.session.toolbar") : FrontendMessages.getMessage("attach.session.toolbar"));
        putValue(SMALL_ICON, recording ? startSmallIcon : attachedSmallIcon);
        putValue("largeIcon", recording ? startLargeIcon : attachedLargeIcon);
        putValue(SHORT_DESCRIPTION, recording ? FrontendMessages.getMessage("start.session.description") : FrontendMessages.getMessage("attach.session.description"));
    }

    /**
     * Any state other than ATTACH goes through switchToDetach, which leaves IDE untouched.
     */
    public void setRecording(boolean recording) {
        this.recording = recording;
        if (state == ActionState.ATTACH) {
            switchToAttach();
        } else {
            switchToDetach();
        }
    }

    /**
     * toString yields the localized label rather than the constant name.
     */
    private enum DialogChoice {

        SAVE(FrontendMessages.getMessage("save.snapshot.first.action")),
        PROCEED(Messages.getString("proceed.action")),
        CANCEL(Messages.getString("cancel.action"));

        private final String label;

        DialogChoice(String label) {
            this.label = label;
        }

        @Override
        public String toString() {
            return label;
        }
    }
}
