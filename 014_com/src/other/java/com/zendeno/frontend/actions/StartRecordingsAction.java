/*
 * Builds the Start Recordings menu: one action per configured recording profile, then a separator,
 * the frame's memory action and its tabs. Profile actions are cached by profile and dropped
 * whenever the menus are refreshed, so the next populateMenu rebuilds them from the current
 * settings.
 */
package com.zendeno.frontend.actions;

import com.welneria.framework.gui.AbstractMenuBuilder;
import com.google.common.collect.Maps;
import com.zendeno.frontend.IconLoader;
import com.zendeno.frontend.SessionFrame;
import com.zendeno.settings.ProfilerConfig;
import com.zendeno.export.RecordingProfile;

import java.util.List;
import java.util.Map;

import javax.swing.Action;
import javax.swing.Icon;
import javax.swing.JMenu;
import javax.swing.JMenuItem;

public class StartRecordingsAction extends AbstractMenuBuilder {
    private static final Icon startSmallIcon = IconLoader.loadIcon("start_recordings_16.png");
    private static final Icon startLargeIcon = IconLoader.loadIcon("start_recordings_24.png");

    /**
     * A hash map keyed by profile, so RecordingProfile equality decides whether a profile reuses
     * an existing action.
     */
    private Map<RecordingProfile, SessionSelectAction> profileActions = Maps.newHashMap();
    private SessionFrame frame;

    public StartRecordingsAction(SessionFrame frame) {
        super(false);
        this.frame = frame;
        isRunning();
        putValue(NAME, "Start Recording Profile");
        putValue(SHORT_DESCRIPTION, "Start the recordings in the selected recording profile");
        putValue(Action.SMALL_ICON, startSmallIcon);
        putValue("largeIcon", startLargeIcon);
        putValue("toolbarText", new String[]{"Start", "Recordings"});
        // Starts disabled; the override below also disables every cached profile action.
        setEnabled(false);
    }

    @Override
    public String getMenuTitle() {
        return "Start Recordings";
    }

    @Override
    protected Icon getMenuIcon() {
        return startSmallIcon;
    }

    @Override
    protected void populateMenu(JMenu menu) {

        List<RecordingProfile> profiles = ProfilerConfig.getInstance().getSettingsStore().getRecordingProfiles();
        for (RecordingProfile profile : profiles) {
            // A profile reuses its cached action, or gets a new one bound to this frame.
            SessionSelectAction action = profileActions.computeIfAbsent(profile, s -> new SessionSelectAction(s, frame));
            addToMenu(action, menu);
        }
        // A disabled placeholder item is shown when the cache is still empty after the loop.
        if (profileActions.size() == 0) {
            JMenuItem mi = menu.add("(no recording profiles defined)");
            mi.setEnabled(false);
        }
        menu.addSeparator();

        addToMenu(frame.getMemoryAction(), menu);
        addToMenu(frame.getTabs(), menu);
    }

    @Override
    public void setEnabled(boolean enabled) {
        super.setEnabled(enabled);
        // Only actions already in the cache follow the new state.
        for (SessionSelectAction action : profileActions.values()) {
            action.setEnabled(enabled);
        }
    }

    @Override
    public void refreshMenus() {
        // Clearing the cache before the rebuild makes removed or changed profiles drop out of the
        // menu.
        profileActions.clear();
        super.refreshMenus();
    }
}
