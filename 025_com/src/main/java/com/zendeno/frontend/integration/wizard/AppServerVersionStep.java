/*
 * For a chosen wizard entry that offers more than one server version, shows one radio button per
 * version and copies the picked one back into the entry. initComponents builds the buttons in the
 * entry's version order, and createOptionsComponent lays them out. apply writes the selection
 * back. selectViaConsole offers the same buttons as a console prompt and then calls apply.
 */
package com.zendeno.frontend.integration.wizard;

import com.welneria.framework.gui.chooser.list.ChooserItemPanel;
import com.install4j.api.context.UserCanceledException;
import com.install4j.api.screens.Console;
import com.zendeno.frontend.FrontendMessages;
import com.zendeno.frontend.integration.core.ServerVersion;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.swing.AbstractButton;
import javax.swing.ButtonGroup;
import javax.swing.JComponent;
import javax.swing.JPanel;
import javax.swing.JRadioButton;

import net.miginfocom.swing.MigLayout;

public class AppServerVersionStep extends ChooserItemPanel<IntegrationWizardChoice>
{
    /**
     * Insertion order keeps the buttons, the panel and the console option list in the same order
     * as getVersions, so a console index maps to the right version.
     */
    private Map<ServerVersion, JRadioButton> radioButtons = new LinkedHashMap<ServerVersion, JRadioButton>();

    public AppServerVersionStep(WizardChoiceList listControl)
    {
        super(listControl);
    }

    @Override
    protected void initComponents()
    {
        super.initComponents();
        List<ServerVersion> versions = getItem().getVersions();
        // An entry with a single version gets no buttons and leaves the map empty. The initial
        // check uses identity, so only the very object returned by getSelected starts out
        // selected.
        if (versions.size() > 1) {
            ButtonGroup group = new ButtonGroup();
            for (ServerVersion version : versions) {
                JRadioButton button = register(new JRadioButton(version.getName(), getItem().getSelected() == version));
                group.add(button);
                radioButtons.put(version, button);
            }
        }
    }

    @Override
    protected JComponent createOptionsComponent()
    {
        // Returning null means single-version entries get no options area.
        if (radioButtons.isEmpty()) {
            return null;
        }
        JPanel panel = register(new JPanel(new MigLayout("insets 0, wrap", "[]")));
        for (JRadioButton button : radioButtons.values()) {
            panel.add(button, "gapleft 20");
        }
        return panel;
    }

    @Override
    public void apply()
    {
        super.apply();
        for (Map.Entry<ServerVersion, JRadioButton> entry : radioButtons.entrySet()) {
            if (entry.getValue().isSelected()) {
                getItem().setSelected(entry.getKey());
            }
        }
    }

    public void selectViaConsole(Console console) throws UserCanceledException {

        // The map holds either no buttons or at least two, so this return happens only for
        // single-version entries. For versions [A, B, C], choosing index 1 selects B's button, and
        // apply then stores B in the item.
        if (radioButtons.size() <= 1) {
            return;
        }

        final List<JRadioButton> buttons = new ArrayList<>(radioButtons.values());
        final String[] versions = buttons.stream().map(AbstractButton::getText).toArray(String[]::new);

        int versionIndex = console.askOption(FrontendMessages.getMessage("choose.appserver.version.console"), versions, null, 0, false, true);
        buttons.get(versionIndex).setSelected(true);
        apply();
    }

}
