/*
 * Dialog asking whether to continue as the current user or as root, returning the matching
 * SshLoginUser.
 */
package com.zendeno.frontend.attach.containers;

import com.welneria.framework.gui.AbstractDialog;
import com.welneria.framework.gui.EnumRadioButtonGroup;
import com.welneria.framework.gui.MessageLabel;
import com.zendeno.frontend.FrontendMessages;
import com.zendeno.frontend.docker.SshLoginUser;

import java.awt.Window;

import javax.swing.JComponent;
import javax.swing.JPanel;

import net.miginfocom.swing.MigLayout;

public class SwitchUserDialog extends AbstractDialog implements SwitchUserPrompt {
    private EnumRadioButtonGroup<UserChoice> userChoice;

    public SwitchUserDialog(Window owner) {
        super(owner);
        initialize2();
    }

    /**
     * Shows the dialog and reads the choice after setVisible returns. CURRENT_USER maps to
     * noSubstitute and ROOT to rootSu. It returns null when isReady() reports true.
     */
    @Override
    public SshLoginUser getCredentials() {
        setVisible(true);
        if (!isReady()) {
            if (userChoice.getSelected() == UserChoice.CURRENT_USER) {
                return SshLoginUser.noSubstitute;
            } else {
                return SshLoginUser.rootSu;
            }
        } else {
            return null;
        }
    }

    @Override
    protected void createButtons() {
        super.createButtons();
        // Created here so the group already exists when getScaledSavedBounds adds its buttons to
        // the content panel.
        userChoice = new EnumRadioButtonGroup<>(UserChoice.values());
    }

    @Override
    protected String createTitle() {
        return FrontendMessages.getMessage("switch.user.title");
    }

    @Override
    protected JComponent getScaledSavedBounds() {
        // The info label spans both columns, and the radio buttons are added below it, each
        // spanning the row.
        JPanel panel = new JPanel(new MigLayout("insets 0, wrap", "[][grow]"));
        panel.add(new MessageLabel(FrontendMessages.getMessage("switch.user.info.label")), "spanx, growx, wrap para");
        userChoice.addAllTo(panel, "spanx");
        return panel;
    }

    @Override
    protected int getBaseWidth() {
        return 400;
    }

    @Override
    protected int getBaseHeight() {
        return -1;
    }

    /**
     * toString returns the localized text, so each radio button shows it.
     */
    public enum UserChoice {
        CURRENT_USER(FrontendMessages.getMessage("local.switch.user.current")),
        ROOT(FrontendMessages.getMessage("local.switch.user.root"));

        private final String text;

        UserChoice(String text) {
            this.text = text;
        }

        @Override
        public String toString() {
            return text;
        }
    }
}
