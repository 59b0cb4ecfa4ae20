/*
 * Combo box for picking one configured session. setSessions fills it from the config manager's
 * session list, with a leading null entry. The private renderer draws each session as its name
 * followed by its id in the secondary theme color, and draws the null entry as a bracketed
 * select-session prompt.
 */
package com.zendeno.frontend.panels;

import com.zendeno.frontend.FrontendMessages;

import com.welneria.framework.gui.GenericComboBox;
import com.welneria.framework.gui.ThemeColors;
import com.welneria.framework.gui.hyperlink.ListLabelRenderer;
import com.zendeno.config.ConfigManager;
import com.zendeno.settings.SessionConfig2;
import com.jidesoft.swing.StyledLabelBuilder;

import javax.swing.DefaultComboBoxModel;
import javax.swing.JList;

public class SessionSelector extends GenericComboBox<SessionConfig2> {

    public SessionSelector() {
        setRenderer(new SessionRenderer());
    }

    public SessionConfig2 getSelectedSession() {
        return (SessionConfig2)super.getSelectedItem();
    }

    /**
     * Replaces the whole model on each call. exclude is compared by reference, so only that exact
     * instance is left out; passing null leaves out no real session.
     */
    public void setSessions(SessionConfig2 exclude) {
        DefaultComboBoxModel model = new DefaultComboBoxModel();
        // The null first entry means no selection and is selected below, so the box always starts
        // on the prompt.
        model.addElement(null);
        for (SessionConfig2 session : ConfigManager.getInstance().getSessions()) {
            if (session != exclude) {
                model.addElement(session);
            }
        }
        model.setSelectedItem(null);
        setModel(model);
    }

    /**
     * Routes the untyped getter through the typed one so both return the same session or null.
     */
    @Override
    public Object getSelectedItem() {
        return getSelectedSession();
    }

    private static class SessionRenderer extends ListLabelRenderer {

        @Override
        protected void customize(StyledLabelBuilder jLabel, JList jList, Object value, int index, boolean isSelected, boolean cellHasFocus) {
            // Anything that is not a session, including the leading null entry, takes the prompt
            // branch.
            if (value instanceof SessionConfig2) {
                SessionConfig2 session = (SessionConfig2)value;
                jLabel.add(session.getName());
                jLabel.add(" [" + FrontendMessages.getMessage("id.0.label", session.getId()) + "]", ThemeColors.SECONDARY);
            } else {
                jLabel.add("[" + FrontendMessages.getMessage("select.session.label") + "]" );
            }
        }
    }
}
