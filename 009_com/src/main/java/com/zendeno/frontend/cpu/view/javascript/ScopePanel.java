/*
 * A row with a label and a combo box for choosing the JavaScript scope. Each user selection calls
 * refreshTree on the owning view. resetScope selects RECORDED while the ignoreScopeChange flag is
 * set, so a programmatic reset, including the one in the constructor, does not trigger a request.
 */
package com.zendeno.frontend.cpu.view.javascript;

import com.welneria.framework.gui.Edge;
import com.welneria.framework.gui.EdtRunner;
import com.welneria.framework.gui.ValueComboBox;
import com.zendeno.frontend.cpu.view.CpuMessages;

import javax.swing.JLabel;
import javax.swing.JPanel;

import net.miginfocom.swing.MigLayout;

public class ScopePanel extends JPanel {

    private ValueComboBox<JavascriptScope> scopeCombo;
    /**
     * While this is true, the selection listener returns without refreshing.
     */
    private boolean ignoreScopeChange;

    public ScopePanel(JavaScriptXhrView xhrPanel) {
        setLayout(new MigLayout(EdtRunner.getDefaultInsets(Edge.TOP), "[][grow]", "[]"));

        scopeCombo = new ValueComboBox<JavascriptScope>(JavascriptScope.values());
        scopeCombo.addSelectionListener(event -> {
            if (ignoreScopeChange) {
                return;
            }
            // refreshTree then reads the new choice back through getScope.
            xhrPanel.refreshTree();
        });

        add(new JLabel(CpuMessages.getString("scope.label")));
        add(scopeCombo, "growx");
        resetScope();
    }

    public JavascriptScope getScope() {
        return scopeCombo.getSelectedValue();
    }

    public void resetScope() {
        // Prevent the action listener from triggering unwanted refreshes.
        ignoreScopeChange = true;
        scopeCombo.setSelectedValue(JavascriptScope.RECORDED);
        ignoreScopeChange = false;
    }
}
