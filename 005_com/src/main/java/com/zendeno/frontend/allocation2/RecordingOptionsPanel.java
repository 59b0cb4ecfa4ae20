/*
 * Memory-section panel that shows the current allocation recording rate next to a link. The link
 * lazily creates an options dialog once and shows it. When the dialog is confirmed, the panel
 * sends the chosen allocation settings over the event bus and refreshes the rate label. Subclasses
 * choose the dialog through createDialog.
 */
package com.zendeno.frontend.allocation2;

import com.welneria.framework.gui.HyperlinkButton;
import com.zendeno.frontend.FrontendContext;
import com.zendeno.frontend.FrontendMessages;
import com.zendeno.frontend.d.display.ViewPanel;
import com.zendeno.frontend.statistics.ui.LabeledButtonPanel;
import com.zendeno.frontend.sections.MemorySection;

import javax.swing.JLabel;

public class RecordingOptionsPanel extends LabeledButtonPanel<FrontendContext> {
    public static final String CHANGE_OPTIONS_LABEL_NAME = "changeRecordingOptionsLabel";
    private JLabel label;
    private AllocationOptionsDialog optionsDialog;

    public RecordingOptionsPanel(ViewPanel<FrontendContext> display) {
        // The display's parent group must be a MemorySection, because its object tree is passed to
        // the base panel.
        super(display, ((MemorySection)display.getParentGroup()).getObjectTree(), FrontendMessages.getMessage("press.button.prefix"), "");
    }

    public void refreshLabel() {
        label.setText(formatSuffix(((FrontendContext)getViewPanel().getContext()).getSessionConf().getAllocationRecordingRate()));
    }

    private String formatSuffix(int recordingRate) {
        // A rate above one is shown as a fraction, so 5 becomes 1/5; a rate of one or less uses
        // the record-all wording.
        if (recordingRate > 1)
            return AllocationMessages.format("press.record.0.allocations.suffix", new Object[]{"1/" + recordingRate});
        return AllocationMessages.getString("press.record.all.allocations.suffix");
    }

    @Override
    protected void buildButton() {
        super.buildButton();
        // label stays null until buildButton runs, and both buildLayout and refreshLabel rely on
        // it existing.
        this.label = new JLabel();
    }

    @Override
    protected void buildLayout() {
        super.buildLayout();
        add(label);
        HyperlinkButton link =
                new HyperlinkButton("[" + AllocationMessages.getString("change.rate.link.label") + "]",
                event -> showDialog());
        link.setName(CHANGE_OPTIONS_LABEL_NAME);
        add(link);
    }

    private void showDialog() {
        FrontendContext context = (FrontendContext) getViewPanel().getContext();
        if (optionsDialog == null) {
            optionsDialog = createDialog();
            // The liveness section is hidden, so this dialog offers only the sampling settings.
            optionsDialog.setPanelVisible(false);
        }
        optionsDialog.setVisible2(true);
        if (!optionsDialog.isCanceled()) {
            context.getEventBus().setAllocationSettings(optionsDialog.getSession());
            refreshLabel();
        }
    }

    protected AllocationOptionsDialog createDialog() {
        return new AllocationOptionsDialog((FrontendContext) getViewPanel().getContext());
    }
}
