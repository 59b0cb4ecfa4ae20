/*
 * Shows the configured sessions in a combo box, optionally leaving one out, with a leading null
 * entry that the renderer draws as a "[Select a session]" prompt. Each session is drawn as its
 * name followed by its ID in secondary styling, and the selection is returned typed as
 * SessionConfig.
 */
package com.zendeno.frontend.dialogs;

import com.welneria.framework.gui.TypedComboBox;
import com.welneria.framework.gui.SizeConstants;
import com.welneria.framework.gui.renderer.StyledCellRenderer;
import com.jidesoft.swing.StyledLabelBuilder;
import com.zendeno.config.ConfigManager;
import com.zendeno.config.SessionConfig;

import javax.swing.DefaultComboBoxModel;
import javax.swing.JList;

public class SessionComboBox extends TypedComboBox<SessionConfig> {
    
    public SessionComboBox() {
        setRenderer(new SessionRenderer());
    }
    
    public SessionConfig getSelectedSession() {
        return (SessionConfig) super.getSelectedItem();
    }
    
    /**
     * Builds a fresh model on every call. The exclusion test compares references, so only the
     * identical object is left out, and passing null excludes nothing.
     */
    public void populateSessions(SessionConfig excludedSession) {
        DefaultComboBoxModel<SessionConfig> cbm = new DefaultComboBoxModel<>();
        // The null entry comes first and serves as the prompt item, so an empty session list still
        // leaves one selectable row.
        cbm.addElement(null);
        for (SessionConfig sc : ConfigManager.getInstance().getSessions()) {
            if (sc != excludedSession) {
                cbm.addElement(sc);
            }
        }
        // Starts with the prompt selected, so callers get null until the user picks a session.
        cbm.setSelectedItem(null);
        setModel(cbm);
    }
    
    @Override
    public Object getSelectedItem() { 
        return getSelectedSession();
    }
    
    private static class SessionRenderer extends StyledCellRenderer {

        @Override
        protected void appendItem(StyledLabelBuilder slb, JList list, Object value, 
                int index, boolean selected, boolean hasFocus) {
            // The null prompt entry fails this instanceof test and falls through to the prompt
            // text.
            if (value instanceof SessionConfig) {
                SessionConfig sc = (SessionConfig) value;
                slb.add(sc.getName());
                slb.add(" [ID " + sc.getId() + "]", SizeConstants.SECONDARY);
            } else {
                slb.add("[Select a session]");
            }
        }
        
    }
    
}
