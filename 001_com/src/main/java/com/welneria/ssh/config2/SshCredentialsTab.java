/*
 * Row editor that edits one AuthConfig of an editable list through an embedded
 * SshCredentialsPanel. It loads the row's value when the editor is built or refreshed and writes
 * the panel back when editing finishes.
 */
package com.welneria.ssh.config2;

import java.awt.BorderLayout;

import javax.swing.JComponent;
import javax.swing.JPanel;

import net.miginfocom.swing.MigLayout;

import com.welneria.framework.gui.p.table.EditableListPanel;
import com.welneria.framework.gui.p.table.PropertyRowEditor;
import com.welneria.ssh.config.AuthConfig;

public class SshCredentialsTab extends PropertyRowEditor<AuthConfig> {

    /**
     * Edits in the panel mark the list modified; events are muted while buildOrRefresh fills it.
     */
    private SshCredentialsPanel credentialsPanel = new SshCredentialsPanel(this, () -> getOwner().modified());

    public SshCredentialsTab(EditableListPanel<AuthConfig> listPanel) {
        super(listPanel);

        setLayout(new BorderLayout());
        add(credentialsPanel, BorderLayout.CENTER);
    }

    @Override
    protected JComponent createContentComponent() {
        JPanel panel = styleComponent(new JPanel(new MigLayout("insets 5 3 3 3", "[grow]")));
        panel.add(credentialsPanel, "growx");
        return panel;
    }

    @Override
    protected void buildOrRefresh() {
        // The base refresh runs first, then the current row value fills the panel with change
        // events muted.
        super.buildOrRefresh();
        credentialsPanel.loadSettings(getValue());
    }

    @Override
    protected void onFinishEditing() {
        super.onFinishEditing();
        // Writes the panel's fields into the object that getValue returns.
        credentialsPanel.saveSettings(getValue());
    }

    @Override
    public void setLabel(String label) {
        // The label is treated as a field key, so only hostName, port, userName or keyFile moves
        // the focus.
        credentialsPanel.focusField(label);
    }
}
