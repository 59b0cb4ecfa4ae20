/*
 * A dialog that collects a liveness mode and recording options. Each choice comes from a separate
 * panel: LivenessChooser and RecordingOptionsPanel. The chooser is made by the overridable
 * createOptionsPanel, which lets subclasses supply a different chooser. Before the dialog is shown
 * with start set to true, the recording options are reloaded from the session configuration.
 */
package com.zendeno.frontend.liveness2;

import com.zendeno.frontend.allocation2.Messages2;

import com.welneria.framework.gui.EdtRunner;
import com.zendeno.core.source.RecordingOptions;
import com.zendeno.core.calltree.request.LivenessMode;
import com.zendeno.frontend.FrontendFrame;
import com.zendeno.frontend.liveness.LivenessChooser;
import com.zendeno.frontend.model.recording.RecordingOptionsPanel;
import com.zendeno.frontend.sections.common.base.TargetDialog;

import javax.swing.JComponent;
import javax.swing.JPanel;

import net.miginfocom.swing.MigLayout;

public class AllocationOptionsDialog extends TargetDialog
{
    public static final String TITLE = Messages2.getMessage("allocation.options.title");

    private LivenessChooser livenessChooser;
    private RecordingOptionsPanel recordingOptionsPanel;
    private JPanel livenessPanel;

    public AllocationOptionsDialog(FrontendFrame frame)
    {
        super(frame, TITLE);
    }

    /**
     * livenessPanel is assigned in createContent, so this must not be called before the content
     * has been built.
     */
    public void setPanelVisible(boolean visible)
    {
        livenessPanel.setVisible(visible);
    }

    @Override
    protected int getDialogWidth()
    {
        return -400;
    }

    @Override
    protected int getDialogHeight()
    {
        return -1;
    }

    @Override
    protected void initComponents()
    {
        super.initComponents();

        // createLivenessPanel reads livenessChooser, so it relies on this having run before
        // createContent.
        livenessChooser = createOptionsPanel();
        recordingOptionsPanel = new RecordingOptionsPanel();
        recordingOptionsPanel.init();
    }

    protected LivenessChooser createOptionsPanel()
    {
        return new LivenessChooser();
    }

    @Override
    protected JComponent createContent()
    {
        // hidemode 3 makes a hidden liveness panel take no space at all, so setPanelVisible(false)
        // leaves only the recording options.
        JPanel panel = new JPanel(new MigLayout("insets 0, hidemode 3, wrap", "[grow, fill]"));
        panel.add(livenessPanel = createLivenessPanel());
        panel.add(recordingOptionsPanel);
        return panel;
    }

    private JPanel createLivenessPanel()
    {
        JPanel panel = new JPanel(new MigLayout("insets 0", "[grow]"));
        EdtRunner.setTitledBorder(panel, Messages2.getMessage("liveness.mode.title"));
        livenessChooser.addTo(panel);
        return panel;
    }

    @Override
    protected boolean isHelpAvailable()
    {
        return false;
    }

    @Override
    protected String getHelpId()
    {
        return "";
    }

    public RecordingOptions getRecordingOptions()
    {
        return recordingOptionsPanel.getOptions();
    }

    public void setLivenessMode(LivenessMode mode)
    {
        livenessChooser.setMode(mode);
    }

    public LivenessMode getLivenessMode()
    {
        return livenessChooser.getMode();
    }

    @Override
    public void showDialog(boolean start)
    {
        // The options are reset from the session configuration only when start is true. In
        // snapshot sessions they stay visible but are disabled.
        if (start)
        {
            boolean recordingOptionsEnabled = !getFrame().getSession().isSnapshot();
            recordingOptionsPanel.setEnabled(recordingOptionsEnabled);
            recordingOptionsPanel.setOptions(getFrame().getSessionConf().getRecordingOptions());
        }
        super.showDialog(start);
    }
}
