/*
 * Edits the class tracker settings kept in the session's CustomView: the tracked classes and
 * packages, the object source and the liveness mode. createComponents builds the item chooser,
 * radio group and liveness combo, bindListeners wires the radio group, and createContent lays them
 * out, so setShown and createContent read fields that are null until createComponents has run.
 * Showing the dialog loads the stored values into those controls. isCreateAllowed rejects an empty
 * list, otherwise writes every control back into the same CustomView, saves it through ConfigStore
 * and records in changed whether the object source or liveness mode differs.
 */
package com.zendeno.frontend.views.memory.classtracker;

import com.welneria.framework.gui.RadioButtonGroup;
import com.zendeno.core.comm.AgentInterface;
import com.zendeno.frontend.FrontendFrame;
import com.zendeno.frontend.FrontendUtil;
import com.zendeno.frontend.history.combo.ModeComboBox;
import com.zendeno.frontend.i.a.table.TitledFormPanel;
import com.zendeno.session.ConfigStore;
import com.zendeno.session.config.CustomView;
import com.zendeno.chart.options.ObjectSource;

import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.event.ActionEvent;

import javax.swing.Box;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;

public class ClassTrackerOptionsDialog extends TitledFormPanel
{
    /**
     * Returned from getTitle, while the heading text shown above the list comes from getTitleText.
     */
    private static final String OPTIONS_KEY = "zendeno.views.memory.classTracker.options";
    private static final int DIALOG_WIDTH = 350;
    private static final int DIALOG_HEIGHT = 400;

    private AddTrackedItemDialog itemChooser;
    private RadioButtonGroup objectTypeSelector;
    private ModeComboBox livenessSelector;
    /**
     * Set by isCreateAllowed, reset each time the dialog is shown, and read by
     * ClassTrackerView.editOptions to decide whether recorded counters must be dropped.
     */
    private boolean changed;


    public ClassTrackerOptionsDialog(FrontendFrame owner)
    {
        super(owner, "Class Tracker Options");
    }

    @Override
    public void actionPerformed(ActionEvent e)
    {
        // A radio button change only re-evaluates whether the liveness combo is enabled; every
        // other event, such as the dialog's own buttons, goes to the base handler.
        if (objectTypeSelector.containsSource(e.getSource())) {
            updateLivenessEnabled();
        } else {
            super.actionPerformed(e);
        }
    }

    @Override
    public void setShown(boolean state)
    {
        if (state) {
            // With the JVMPI agent interface the stored object source is ignored: recorded objects
            // is selected and the radio group is disabled so it cannot be changed.
            boolean jvmpi = getTarget().getSessionControl().getAgentInterface() == AgentInterface.JVMPI;

            CustomView data = getTarget().getSession2().getClassTrackerConfig();
            if (jvmpi) {
                objectTypeSelector.setSelectedValue(ObjectSource.RECORDED_OBJECTS);
            } else {
                objectTypeSelector.setSelectedValue(data.getObjectSource());
            }
            livenessSelector.setMode(data.getLivenessMode());
            itemChooser.setItems(data.getItems());

            objectTypeSelector.setGroupEnabled(!jvmpi);
            // Must follow setSelectedValue so the liveness combo's enabled state matches the
            // source just loaded rather than the one from the previous showing.
            updateLivenessEnabled();

            // Cleared here so isChanged reports only what happened during this showing.
            changed = false;
        }

        super.setShown(state);
    }

    public boolean isChanged()
    {
        return changed;
    }

    @Override
    protected int getDefaultWidth()
    {
        return DIALOG_WIDTH;
    }

    @Override
    protected int getDefaultHeight()
    {
        return DIALOG_HEIGHT;
    }

    @Override
    protected void createComponents()
    {
        super.createComponents();

        // The session view serves as the SelectorModel the chooser uses to resolve class names for
        // the items it creates.
        itemChooser = new AddTrackedItemDialog(getWindow(), getTarget().getSessionView());
        objectTypeSelector = new RadioButtonGroup(new ObjectSource[] {
                                                          ObjectSource.ALL_OBJECTS,
                                                          ObjectSource.RECORDED_OBJECTS
        });
        livenessSelector = new ModeComboBox();
    }

    @Override
    protected void bindListeners()
    {
        super.bindListeners();

        // Only the radio group is wired here; actionPerformed then tells its events apart from the
        // others by source.
        objectTypeSelector.addActionListener(this);
    }

    @Override
    protected JComponent createContent()
    {
        JPanel panel;
        panel = new JPanel(new GridBagLayout());
        GridBagConstraints g;
        g = new GridBagConstraints();
        g.gridx = 0;
        g.gridy = 0;
        g.anchor = GridBagConstraints.NORTHWEST;
        // The item list takes all spare width and height; the selector panel added below it gets
        // no vertical weight and stretches only horizontally.
        g.weightx = 1.0;
        g.weighty = 1.0;
        g.fill = GridBagConstraints.BOTH;
        panel.add(itemChooser, g);

        g.weighty = 0.0;
        g.fill = GridBagConstraints.HORIZONTAL;
        g.gridy++;
        g.insets.top = 5;
        panel.add(createSelectorPanel(), g);
        g.gridy++;

        return panel;
    }

    private JPanel createSelectorPanel()
    {
        JPanel panel;
        panel = new JPanel(new GridBagLayout());
        GridBagConstraints g;
        g = new GridBagConstraints();
        g.anchor = GridBagConstraints.WEST;
        g.gridy = 0;

        // labels:
        g.gridx = 0;
        // Labels go in column 0, rows 0 and 1; gridy is then stepped back to 0 so each control in
        // column 1 lines up with its label.
        panel.add(new JLabel("Objects: "), g);

        g.gridy++;
        panel.add(new JLabel("Liveness: "), g);

        // components:
        g.gridy--;
        g.gridx = 1;

        g.weightx = 1;
        g.fill = GridBagConstraints.HORIZONTAL;
        Box box = Box.createHorizontalBox();
        objectTypeSelector.addButtonsTo(box);
        panel.add(box, g);

        g.gridy++;
        panel.add(livenessSelector, g);

        return panel;
    }

    @Override
    protected String getTitleText()
    {
        return "Select the classes or packages to be tracked:";
    }

    @Override
    protected String getTitle()
    {
        return OPTIONS_KEY;
    }

    @Override
    protected boolean isCreateAllowed()
    {
        // Check if selection is something, else the class tracker will be empty.
        if (itemChooser.getItemCount() == 0) {
            FrontendUtil.showMessage(getWindow(),
                                     "Please select at least one class or package.",
                                     JOptionPane.WARNING_MESSAGE);
            return false;
        }

        CustomView data = getTarget().getSession2().getClassTrackerConfig();

        // Changed object source or liveness, removing old data.
        ObjectSource new_object_source = (ObjectSource) objectTypeSelector.getSelectedValue();
        // Compared before the setters below overwrite the stored values; for example, stored
        // ALL_OBJECTS and selected RECORDED_OBJECTS gives true even when the liveness mode is the
        // same.
        changed =
                data.getObjectSource() !=
                new_object_source ||
                data.getLivenessMode() !=
                livenessSelector.getMode();
        data.setObjectSource(new_object_source);
        data.setItems(itemChooser.getItems());
        data.setLivenessMode(livenessSelector.getMode());

        // Persisted at once, so the new settings are saved as soon as they are accepted.
        ConfigStore.getInstance().saveDefault();

        return true;
    }

    private void updateLivenessEnabled()
    {
        // Liveness applies only to recorded objects, so the combo is enabled only while
        // RECORDED_OBJECTS is selected.
        livenessSelector.setEnabled(objectTypeSelector.getSelectedValue() == ObjectSource.RECORDED_OBJECTS);
    }
}
