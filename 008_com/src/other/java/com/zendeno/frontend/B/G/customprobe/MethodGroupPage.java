/*
 * Base for wizard pages that edit one method group at a time, chosen in a combo box backed by the
 * wizard's session model. A selection in the box reaches refreshGroup through actionPerformed.
 * refreshGroup first saves the group shown before via onLeave, then reads the new selection and
 * has the subclass display it. selectedGroup is the group whose data is currently in the editors.
 * onEnter clears it so nothing stale is saved, and onLeave saves it.
 */
package com.zendeno.frontend.B.G.customprobe;

import com.welneria.framework.gui.SwingLafUtils;
import com.zendeno.frontend.settings.probes.CustomProbeEditor;
import com.zendeno.config.probe.MethodGroup;

import java.awt.event.ActionEvent;

import javax.swing.JComboBox;

public abstract class MethodGroupPage extends WizardPage {
    private JComboBox methodGroupBox;
    private MethodGroup selectedGroup;

    protected MethodGroupPage(CustomProbeEditor owner, String key) {
        super(owner, key);
    }

    protected abstract void saveGroup(MethodGroup group);

    protected abstract void showGroup(MethodGroup group);

    public JComboBox getMethodGroupBox() {
        return methodGroupBox;
    }

    @Override
    public void actionPerformed(ActionEvent e) {
        if (e.getSource() == methodGroupBox)
            refreshGroup();
        else
            super.actionPerformed(e);
    }

    @Override
    public void onEnter() {
        super.onEnter();
        selectedGroup = null;
        if (getCustomProbe() != null)
            refreshGroup();
    }

    @Override
    protected void onLeave() {
        super.onLeave();
        if (selectedGroup != null)
            saveGroup(selectedGroup);
    }

    private MethodGroup readSelectedGroup() {
        return (MethodGroup) methodGroupBox.getSelectedItem();
    }

    protected void refreshGroup() {
        if (selectedGroup != null)
            onLeave();
        selectedGroup = readSelectedGroup();
        if (selectedGroup != null)
            showGroup(selectedGroup);
    }

    @Override
    protected void initComponents() {
        super.initComponents();
        methodGroupBox = SwingLafUtils.applyComboBoxStyle(new JComboBox<>(getWizard().getSessionModel()));
    }

    @Override
    protected void addListeners() {
        super.addListeners();
        methodGroupBox.addActionListener(this);
    }
}
