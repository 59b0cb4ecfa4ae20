/*
 * Titled dialog for allocation recording options with two sections: a liveness-mode selector in a
 * bordered panel and an allocation settings panel for the recording rate. createContent uses the
 * controls made in createControls, so those must already exist. Each time the dialog opens,
 * setVisible2 reloads the session's allocation settings into the settings panel and enables it
 * only while the session is not detached. getSession returns what the user entered.
 */
package com.zendeno.frontend.allocation2;

import com.welneria.framework.gui.SwingUtils;
import com.zendeno.core.base.AllocationSettings;
import com.zendeno.core.messages.LivenessMode;
import com.zendeno.frontend.FrontendContext;
import com.zendeno.frontend.common.view.options.LivenessModeSelector;
import com.zendeno.frontend.table.bar.TitledActionPanel;
import com.zendeno.frontend.settings2.AllocationSettingsPanel;

import javax.swing.JComponent;
import javax.swing.JPanel;

import net.miginfocom.swing.MigLayout;

public class AllocationOptionsDialog extends TitledActionPanel {
    public static final String TITLE = AllocationMessages.getString("allocation.options.title");
    private LivenessModeSelector mainOptions;
    private AllocationSettingsPanel sampleOptions;
    private JPanel livenessPanel;

    public AllocationOptionsDialog(FrontendContext context) {
        super(context, TITLE);
    }

    public void setPanelVisible(boolean visible) {
        // Works only after createContent has built the liveness panel; before that, livenessPanel
        // is null.
        livenessPanel.setVisible(visible);
    }

    @Override
    protected int getDefaultWidth() {
        return -400;
    }

    @Override
    protected int getDefaultHeight() {
        return -1;
    }

    @Override
    protected void createControls() {
        super.createControls();
        // Built through a factory method so subclasses can supply a different selector.
        mainOptions = createMainOptions();
        sampleOptions = new AllocationSettingsPanel();
        sampleOptions.showRecordingRateDialog();
    }

    protected LivenessModeSelector createMainOptions() {
        return new LivenessModeSelector();
    }

    @Override
    protected JComponent createContent() {
        // hidemode 3 makes a hidden liveness panel take no space in the layout.
        JPanel panel = new JPanel(new MigLayout("insets 0, hidemode 3, wrap", "[grow, fill]"));
        livenessPanel = createLivenessPanel();
        panel.add(livenessPanel);
        panel.add(sampleOptions);

        return panel;
    }


    private JPanel createLivenessPanel() {
        JPanel panel = new JPanel(new MigLayout("insets 0", "[grow]"));
        SwingUtils.setTitledBorder(panel, AllocationMessages.getString("liveness.mode.title"));
        mainOptions.addTo(panel);
        return panel;
    }

    @Override
    protected boolean hasTooltip() {
        return false;
    }

    @Override
    protected String getTooltip() {
        return "";
    }

    public AllocationSettings getSession() {
        return sampleOptions.getSettings();
    }

    public void setRecordingMode(LivenessMode live) {
        mainOptions.setLivenessMode(live);
    }

    public LivenessMode getRecordingMode() {
        return mainOptions.getLivenessMode();
    }

    @Override
    public void setVisible2(boolean visible) {
        if (visible) {
            // Sampling settings are editable only while the event bus is not detached.
            boolean sessionRunning = !getOwner().getEventBus().isDetached();
            sampleOptions.setEnabled(sessionRunning);
            // Settings are reloaded on every show, so edits from a cancelled earlier opening do
            // not carry over.
            sampleOptions.setSettings(getOwner().getSessionConf().getAllocationSettings());
        }
        super.setVisible2(visible);
    }
}
