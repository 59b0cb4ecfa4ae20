/*
 * Holds the scope combo box of the XHR view, filled with every ScopeFilter value. A user selection
 * makes the owning panel request new data. selectRecorded sets RECORDED programmatically, and the
 * updating flag keeps that change from sending a request.
 */
package com.zendeno.frontend.j.b.javascript;

import com.welneria.framework.gui.GuiUtils;
import com.welneria.framework.gui.LanguageComboBox;
import com.zendeno.frontend.FrontendMessages;

import javax.swing.JLabel;
import javax.swing.JPanel;

import net.miginfocom.swing.MigLayout;

public class ScopeSelectorPanel extends JPanel {
    private LanguageComboBox<ScopeFilter> scopeCombo;
    /**
     * True only while selectRecorded is changing the selection.
     */
    private boolean updating;

    public ScopeSelectorPanel(JavaScriptXhrPanel xhrPanel) {
        MigLayout layout = new MigLayout(GuiUtils.createInsets(GuiUtils.InsetSide.TOP), "[][grow]", "[]");
        setLayout(layout);

        scopeCombo = new LanguageComboBox<>(ScopeFilter.values());
        scopeCombo.addSelectionListener(e -> {
            // programmatic selection changes do not trigger a new request
            if (updating) {
                return;
            }

            xhrPanel.requestData();
        });
        add(new JLabel(FrontendMessages.getMessage("scope.label")));
        add(scopeCombo, "growx");
        // The initial RECORDED selection goes through selectRecorded, so building the panel does
        // not request data.
        selectRecorded();
    }

    public ScopeFilter getScope() {
        return scopeCombo.getSelectedValue();
    }

    public void selectRecorded() {
        updating = true;
        scopeCombo.setSelectedValue(ScopeFilter.RECORDED);
        updating = false;
    }
}
