/*
 * Header panel with a labelled combo box listing every ScopeFilter value. A user selection makes
 * the owning view request a reload, which rebuilds the tree for the chosen scope. The constructor
 * leaves RECORDED selected.
 */
package com.zendeno.frontend.j.b.javascript;

import com.welneria.framework.gui.EditorUiUtils;
import com.welneria.framework.gui.TypedComboBox;

import javax.swing.JLabel;
import javax.swing.JPanel;

import net.miginfocom.swing.MigLayout;

public class ScopeSelector extends JPanel {
    private TypedComboBox<ScopeFilter> scopeCombo;
    // suppresses reloads while the selection is changed programmatically
    private boolean updating;

    public ScopeSelector(JavaScriptXhrView view) {
        setLayout(new MigLayout(EditorUiUtils.insetsConstraint(EditorUiUtils.Edge.TOP), "[][grow]", "[]"));
        scopeCombo = new TypedComboBox<>(ScopeFilter.values());
        scopeCombo.addActionListener(e -> {
            if (updating) {
                return;
            }
            // The reload is what applies the new scope; updateFromData reads getSelectedScope when
            // the data returns.
            view.reloadData();
        });
        add(new JLabel("Scope: "));
        add(scopeCombo, "growx");
        resetScope();
    }

    public ScopeFilter getSelectedScope() {
        return (ScopeFilter) scopeCombo.getSelectedItem();
    }

    public void resetScope() {
        // The flag is raised around the programmatic change so that the action listener, if it
        // fires, returns without reloading.
        updating = true;
        scopeCombo.setSelectedItem(ScopeFilter.RECORDED);
        updating = false;
    }
}
