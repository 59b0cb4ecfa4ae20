/*
 * Menu action that lists one start action per configured recording, then a separator and the
 * recording profiles and recording settings actions. Start actions are cached per recording, so
 * rebuilding the menu reuses them. Enabling or disabling this menu does the same to every cached
 * action, and reset drops the cache. It starts disabled.
 */
package com.zendeno.frontend.actions;

import com.welneria.framework.gui.MenuAction;
import com.zendeno.backend.App;
import com.zendeno.config.general.Recording;
import com.zendeno.frontend.FrontendMessages;
import com.zendeno.frontend.FrontendUi;
import com.zendeno.frontend.MainWindow;

import java.util.HashMap;
import java.util.Map;

import javax.swing.Action;
import javax.swing.Icon;
import javax.swing.JMenu;
import javax.swing.JMenuItem;

public class StartRecordingsMenu extends MenuAction {

    private static final Icon smallIcon = FrontendUi.loadImage("start_recordings_16.png");

    private static final Icon largeIcon = FrontendUi.loadImage("start_recordings_24.png");

    /**
     * Keyed by Recording objects, so lookups depend on Recording's equals and hashCode. Entries
     * survive menu rebuilds until reset clears them.
     */
    private Map<Recording, RecordingAction> itemsByRecording = new HashMap<>();

    private MainWindow mainWindow;

    public StartRecordingsMenu(MainWindow mainWindow) {
        super(false);
        this.mainWindow = mainWindow;
        init();
        putValue(Action.NAME, FrontendMessages.getMessage("start.recordings.action"));
        putValue(Action.SHORT_DESCRIPTION, FrontendMessages.getMessage("start.recordings.description"));
        putValue(Action.SMALL_ICON, smallIcon);
        putValue("largeIcon", largeIcon);
        setToolbarText(FrontendMessages.getMessage("start.recordings.toolbar"));
        setEnabled(false);
    }

    @Override
    public String getMenuText() {
        return FrontendMessages.getMessage("start.recordings.menu");
    }

    @Override
    protected Icon getMenuIcon() {
        return smallIcon;
    }

    @Override
    protected void populateMenu(JMenu menu) {
        for (Recording recording : App.getInstance().getGeneralSettings().getRecordings()) {
            // computeIfAbsent keeps one action per recording, so a rebuilt menu reuses the same
            // action objects along with their enabled state.
            RecordingAction action = itemsByRecording.computeIfAbsent(recording, k -> new RecordingAction(k, mainWindow));
            addAction(action, menu);
        }
        // This checks the cache, not the loop. The placeholder appears only when the map holds no
        // actions, for example when the recording list is empty right after a reset.
        if (itemsByRecording.size() == 0) {
            JMenuItem placeholder = menu.add(FrontendMessages.getMessage("start.recordings.empty.menu"));
            placeholder.setEnabled(false);
        }
        menu.addSeparator();
        addAction(mainWindow.getRecordingProfilesAction(), menu);
        addAction(mainWindow.getRecordingSettingsAction(), menu);
    }

    @Override
    public void setEnabled(boolean enabled) {
        super.setEnabled(enabled);
        // Passes the same enabled state to every cached recording action.
        for (RecordingAction recordingAction : itemsByRecording.values())
            recordingAction.setEnabled(enabled);
    }

    @Override
    public void reset() {
        // The cache is cleared before the superclass reset, so the next populateMenu creates new
        // actions for each recording.
        itemsByRecording.clear();
        super.reset();
    }
}
