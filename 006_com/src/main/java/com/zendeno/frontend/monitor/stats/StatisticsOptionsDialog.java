/*
 * Dialog where the user picks how monitor usage statistics are grouped: by monitors, by threads or
 * by monitor classes. createComponents builds one radio button per MonitorType and prefixes each
 * label with "Group by ". createContent then stacks three of those buttons in a single column.
 * getSelectedGroup and setSelectedGroup read and set the choice through the same RadioButtonGroup.
 * For that reason, createComponents must run before either of them is called.
 */
package com.zendeno.frontend.monitor.stats;

import com.welneria.framework.gui.RadioButtonGroup;
import com.welneria.framework.platform.StringUtils;
import com.zendeno.core.comm.command.MonitorType;
import com.zendeno.frontend.FrontendFrame;
import com.zendeno.frontend.i.a.table.TitledFormPanel;

import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.util.Iterator;

import javax.swing.JComponent;
import javax.swing.JPanel;
import javax.swing.JRadioButton;

public class StatisticsOptionsDialog extends TitledFormPanel {
    private static final String OPTIONS_KEY = "zendeno.views.monitors.statistics.options";

    private static final int DIALOG_WIDTH = 350;
    /**
     * Returned as the default height rather than used as a choice index; only the width gets a
     * fixed value of 350.
     */
    private static final int DEFAULT_CHOICE = -1;

    private RadioButtonGroup choices;

    public StatisticsOptionsDialog(FrontendFrame frame) {
        super(frame, "Monitor Usage Statistics Options");
    }

    public MonitorType getSelectedGroup() {
        // The selected value is cast to MonitorType because the group was built from
        // MonitorType.values().
        return ((MonitorType) choices.getSelected());
    }

    public void setSelectedGroup(MonitorType selected) {
        choices.select(selected);
    }
    @Override
    protected int getDefaultHeight() {
        return DEFAULT_CHOICE;
    }

    @Override
    protected int getDefaultWidth() {
        return DIALOG_WIDTH;
    }

    @Override
    protected void createComponents() {
        super.createComponents();
        // Every button is relabelled right after the group is created, before any layout uses it.
        choices = new RadioButtonGroup(MonitorType.values());
        for (Iterator i = choices.getButtons().iterator();i.hasNext();)
            relabelButton((JRadioButton) i.next());
    }

    private void relabelButton(JRadioButton button) {
        // The new text is "Group by " followed by the trimmed original label after
        // StringUtils.uncapitalize.
        button.setText(
            "Group by "
                + StringUtils.uncapitalize( button.getText().trim()));
    }

    @Override
    protected JComponent createContent() {
        JPanel panel= new JPanel(new GridBagLayout());
        GridBagConstraints c= new GridBagConstraints();
        c.gridx= 0;
        c.gridy= 0;
        // NORTHWEST anchoring with weightx 1.0 keeps each button at the left of its row; gridy
        // grows by one per button, giving rows 0, 1 and 2.
        c.anchor= GridBagConstraints.NORTHWEST;
        c.weightx= 1.0;
        panel.add(choices.getButton(MonitorType.MONITORS), c);
        c.gridy++;
        panel.add(choices.getButton(MonitorType.THREADS), c);
        c.gridy++;
        panel.add(choices.getButton(MonitorType.MONITOR_CLASSES), c);
        
        return panel;
    }
    @Override
    protected String getTitleText() {
        return "Select the desired monitor usage statistics:";
    }
    @Override
    protected String getTitle() {
        return OPTIONS_KEY;
    }
}
