/*
 * Settings tab that wraps the IDE integration panel in a titled border and pins it to the top,
 * with an empty panel below taking the spare height. The owner constructor builds the content
 * through init. The no-argument constructor builds nothing.
 */
package com.zendeno.frontend.generalsettings;

import com.welneria.framework.gui.PagePanel;
import com.welneria.framework.gui.SwingUtils;
import com.zendeno.frontend.FrontendUtil;

import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;

import javax.swing.JPanel;

public class IdeIntegrationPanel extends PagePanel {

    private static final String IDE_KEY = "zendeno.generalSettings.ide";

    private IdeIntegrationPanel2 ideIntegration;

    public IdeIntegrationPanel(GeneralSettingsDialog owner) {
        super(owner);
        init();
    }

    public IdeIntegrationPanel() {
        super(null);
    }

    /**
     * Nothing on this tab is checked, so it never blocks completion.
     */
    public boolean isComplete() {
        return true;
    }

    protected void init() {
        // Order matters because layoutPanel adds the integration panel, which must already exist.
        createIntegrationPanel();
        layoutPanel();
    }

    private void createIntegrationPanel() {
        ideIntegration = new IdeIntegrationPanel2(getPage());
        SwingUtils.setTitledBorder(ideIntegration, "IDE Integration");
    }

    private void layoutPanel() {
        FrontendUtil.enableHelp(IdeIntegrationPanel.this, IDE_KEY);

        setLayout(new GridBagLayout());
        GridBagConstraints c = new GridBagConstraints();
        c.gridx = 0;
        c.gridy = GridBagConstraints.RELATIVE;
        c.anchor = GridBagConstraints.NORTHWEST;
        c.fill = GridBagConstraints.HORIZONTAL;
        c.weightx = 1;
        add(ideIntegration, c);

        // glue
        c.weighty = 1;
        c.fill = GridBagConstraints.HORIZONTAL;
        // weighty 1 makes this filler absorb all extra vertical space, which keeps the integration
        // panel at the top.
        add(new JPanel(), c);
    }

}
