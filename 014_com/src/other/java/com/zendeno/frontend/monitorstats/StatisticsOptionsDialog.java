/*
 * Options dialog with one radio button per MonitorType value, used to choose how monitor usage
 * statistics are grouped. The tab reads and sets the choice through getSelectedType and
 * setSelectedType.
 */
package com.zendeno.frontend.monitorstats;

import com.welneria.framework.gui.RadioButtonGroup;
import com.welneria.framework.util.StringUtils;
import com.zendeno.core.recording.MonitorType;
import com.zendeno.frontend.SessionFrame;
import com.zendeno.frontend.views2.base.table.OptionsDialogBase;

import javax.swing.JComponent;
import javax.swing.JPanel;
import javax.swing.JRadioButton;

import net.miginfocom.swing.MigLayout;

public class StatisticsOptionsDialog extends OptionsDialogBase {

    /**
     * Preferred width returns -1 while preferred height returns a fixed 350.
     */
    private static final int NO_VALUE = -1;
    private static final int DIALOG_HEIGHT = 350;

    private RadioButtonGroup<MonitorType> typeGroup;

    public StatisticsOptionsDialog(SessionFrame sessionFrame) {
        super(sessionFrame, "Monitor Usage Statistics Options");
    }

    /**
     * typeGroup is null until initComponents runs, so both accessors must be called after that.
     */
    public MonitorType getSelectedType() {
        return typeGroup.getSelected();
    }

    public void setSelectedType(MonitorType type) {
        typeGroup.setSelected(type);
    }

    @Override
    protected int getPreferredWidth() {
        return NO_VALUE;
    }

    @Override
    protected int getPreferredHeight() {
        return DIALOG_HEIGHT;
    }

    @Override
    protected void initComponents() {
        super.initComponents();
        // Buttons come from MonitorType.values(), so any new type gets a button automatically.
        typeGroup = new RadioButtonGroup<MonitorType>(MonitorType.values());
        for(JRadioButton button: typeGroup.getButtons()) {
            formatButtonText(button);
        }
    }

    private void formatButtonText(JRadioButton button) {
        // Each label is trimmed, decapitalized and prefixed with "Group by ".
        button.setText("Group by " + StringUtils.decapitalize(button.getText().trim()));
    }

    @Override
    protected JComponent createContent() {
        // MigLayout with no insets, wrap and a single column puts each radio button on its own
        // row.
        JPanel panel = new JPanel(new MigLayout("insets 0, wrap", "[]"));
        typeGroup.addTo(panel);
        return panel;
    }

    @Override
    protected String getDescriptionText() {
        return "Select the desired monitor usage statistics:";
    }
}
