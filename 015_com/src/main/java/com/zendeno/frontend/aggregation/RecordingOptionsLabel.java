/*
 * Info line that reads "Press to record ..." followed by a [Change rate] link; RecordingFormat
 * builds the rate text from the session's recording rate. The link opens an allocation options
 * dialog with its liveness section hidden. When the dialog is confirmed, the chosen sampling
 * settings go to the action host and the text is rebuilt.
 */
package com.zendeno.frontend.aggregation;

import com.welneria.framework.gui.LinkLabel;
import com.zendeno.frontend.FrontendContext;
import com.zendeno.frontend.format.settings.recording.RecordingFormat;
import com.zendeno.frontend.ui.view.GraphContainer;
import com.zendeno.frontend.ui.view.info.InfoLabelPanel;
import com.zendeno.frontend.views.ViewHost;

import javax.swing.JLabel;

public class RecordingOptionsLabel extends InfoLabelPanel<FrontendContext> {

    public static final String LABEL_NAME = "changeRecordingOptionsLabel";

    private JLabel label;
    private AllocationOptionsDialog dialog;

    public RecordingOptionsLabel(GraphContainer<FrontendContext> model)
    {
        super(model, ((ViewHost) model.getViewHost()).getInfoIcon(), "Press", "");
    }

    public void updateLabel()
    {
        // label is created in initComponents, so this must not run before the components are
        // initialised.
        StringBuilder sb = new StringBuilder();
        sb.append("to record ");
        RecordingFormat.appendDescription(sb, ((FrontendContext) getContainer().getContext()).getSessionConf().getRecordingRate(), false);
        label.setText(sb.toString());
    }

    @Override
    protected void initComponents()
    {
        super.initComponents();
        label = new JLabel();
    }

    @Override
    protected void layoutComponents()
    {
        super.layoutComponents();
        add(label);
        LinkLabel changeRateLabel = new LinkLabel("[Change rate]", event -> {
            onChangeRate();
        });
        // The fixed name makes the link findable by name.
        changeRateLabel.setName(LABEL_NAME);
        add(changeRateLabel);
    }

    private void onChangeRate()
    {
        FrontendContext ctx = (FrontendContext) getContainer().getContext();
        // The dialog is built on the first click and reused afterwards; its liveness section stays
        // hidden because only the rate is changed here.
        if (dialog == null) {
            dialog = createDialog();
            dialog.setPanelVisible(false);
        }

        dialog.setDialogVisible(true);
        // Settings are applied and the label rebuilt only when the dialog was not cancelled.
        if (!dialog.isCanceled()) {
            ctx.getActionHost().setRecordingSettings(dialog.getSampleConfig());
            updateLabel();
        }
    }

    protected AllocationOptionsDialog createDialog()
    {
        return new AllocationOptionsDialog((FrontendContext) getContainer().getContext());
    }

}
