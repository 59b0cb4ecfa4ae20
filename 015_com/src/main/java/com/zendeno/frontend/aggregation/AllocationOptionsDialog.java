/*
 * Builds an options panel with a liveness-type section above a sampling section, laid out by
 * MigLayout in a single growing column. onInit must run before createContent, because
 * createContent reads the liveness and sampling options that onInit creates. Each time the dialog
 * is shown, the sampling controls are reloaded from the session configuration and disabled while
 * the action host has recording locked. Callers read the result through getSampleConfig and
 * getLiveness.
 */
package com.zendeno.frontend.aggregation;

import com.welneria.framework.gui.EditorUiUtils;
import com.zendeno.core.session.AllocationRecordingSettings;
import com.zendeno.core.comm.command.LivenessMode;
import com.zendeno.frontend.FrontendContext;
import com.zendeno.frontend.data.sampling.SamplingOptions;
import com.zendeno.frontend.ui.view.liveness.LivenessOptions;
import com.zendeno.frontend.views.common.options.OptionsPanelBase;

import javax.swing.JComponent;
import javax.swing.JPanel;

import net.miginfocom.swing.MigLayout;

public class AllocationOptionsDialog extends OptionsPanelBase {
    public static final String TITLE = "Allocation Options";

    private SamplingOptions sampleOptions;
    private LivenessOptions livenessOptions;
    private JPanel panel;

    public AllocationOptionsDialog(FrontendContext ctx)
    {
        super(ctx, TITLE);
    }

    public void setPanelVisible(boolean visible)
    {
        // Shows or hides only the liveness section; panel is null until createContent has run.
        panel.setVisible(visible);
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
    protected void onInit()
    {
        super.onInit();
        // Goes through the overridable factory, so a subclass can supply a different liveness
        // control.
        livenessOptions = createLivenessOptions();
        sampleOptions = new SamplingOptions();
        sampleOptions.initOptions();
    }

    protected LivenessOptions createLivenessOptions()
    {
        return new LivenessOptions();
    }

    @Override
    protected JComponent createContent()
    {
        // hidemode 3 lets a hidden liveness panel take no space, and wrap puts each component on
        // its own row.
        JPanel c = new JPanel(new MigLayout("insets 0, hidemode 3, wrap", "[grow, fill]"));
        c.add(panel = createLivenessPanel());
        c.add(sampleOptions);
        return c;
    }

    private JPanel createLivenessPanel()
    {
        JPanel panel = new JPanel(new MigLayout("insets 0", "[grow]"));
        EditorUiUtils.addTitledSeparator(panel, "Liveness Type");
        livenessOptions.addComponents(panel);
        return panel;
    }

    @Override
    protected boolean hasButtons()
    {
        // No button row is requested from the base panel.
        return false;
    }

    @Override
    protected String getDescription()
    {
        return null;
    }

    public AllocationRecordingSettings getSampleConfig()
    {
        return sampleOptions.getSettings();
    }

    public LivenessMode getLiveness()
    {
        return livenessOptions.getSelectedType();
    }

    public void setLiveness(LivenessMode liveness)
    {
        livenessOptions.setSelectedType(liveness);
    }

    @Override
    public void setDialogVisible(boolean visible)
    {
        if (visible) {
            // Only showing refreshes state; the stored settings are copied into the controls
            // before the base class shows the dialog.
            boolean editable = !getFrontendContext().getActionHost().isRecordingLocked();
            sampleOptions.setEnabled(editable);
            sampleOptions.setSettings(getFrontendContext().getSessionConf().getRecordingSettings());
        }

        super.setDialogVisible(visible);
    }
}
