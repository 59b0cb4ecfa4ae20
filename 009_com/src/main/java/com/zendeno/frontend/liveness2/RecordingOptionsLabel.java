/*
 * A start panel that runs the container's recording toggle and shows the allocation sampling rate.
 * A link opens the allocation options dialog with the liveness section hidden; after a confirmed
 * choice the options go to the session and the rate label is refreshed. Subclasses choose the
 * dialog through createOptionsDialog.
 */
package com.zendeno.frontend.liveness2;

import com.zendeno.frontend.allocation2.Messages2;

import com.welneria.framework.gui.HyperlinkButton;
import com.zendeno.frontend.FrontendFrame;
import com.zendeno.frontend.stacktrace.ViewPanel;
import com.zendeno.frontend.statistics.CalculatePanel;
import com.zendeno.frontend.sections.AllocationView;

public class RecordingOptionsLabel extends CalculatePanel<FrontendFrame>
{
    public static final String COMPONENT_NAME = "changeRecordingOptionsLabel";

    private AllocationOptionsDialog optionsDialog;

    public RecordingOptionsLabel(ViewPanel<FrontendFrame> view)
    {
        // The container must be an AllocationView, because its recording toggle becomes this
        // panel's action.
        super(view, ((AllocationView) view.getContainer()).getRecordingToggle(), "");
    }

    public void refreshLabel()
    {
        setLabelText(formatRateLabel(((FrontendFrame) getView().getMainFrame()).getSessionConf().getAllocationRate()));
    }

    private String formatRateLabel(int samplingRate)
    {
        // A rate above 1 is shown as a fraction, so 10 becomes "1/10". A rate of 1 or below shows
        // the all-allocations text.
        if (samplingRate > 1)
            return Messages2.getMessage("press.record.0.allocations.label", "*", "1/" + samplingRate);
        return Messages2.getMessage("press.record.all.allocations.label", "*");
    }

    @Override
    protected void layoutComponents()
    {
        super.layoutComponents();

        HyperlinkButton button = new HyperlinkButton('[' + Messages2.getMessage("change.rate.link.label") + ']', event -> showOptionsDialog());
        button.setName(COMPONENT_NAME);
        add(button);
    }

    private void showOptionsDialog()
    {
        FrontendFrame frame = (FrontendFrame) getView().getMainFrame();

        // The dialog is created once, on first use, with its liveness section hidden, and reused
        // after that.
        if (optionsDialog == null)
        {
            optionsDialog = createOptionsDialog();
            optionsDialog.setPanelVisible(false);
        }

        optionsDialog.showDialog(true);
        // Nothing is applied and the label stays the same when the dialog is cancelled.
        if (!optionsDialog.isCancelled())
        {
            frame.getSession().applyRecordingOptions(optionsDialog.getRecordingOptions());
            refreshLabel();
        }
    }

    protected AllocationOptionsDialog createOptionsDialog()
    {
        return new AllocationOptionsDialog((FrontendFrame) getView().getMainFrame());
    }
}
