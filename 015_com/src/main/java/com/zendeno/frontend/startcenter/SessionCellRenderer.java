/*
 * Renders a session list entry as its name with an icon for its connection type, or as the text
 * "session deleted" with no icon set when the entry is null.
 */
package com.zendeno.frontend.startcenter;

import com.welneria.framework.gui.quicksearch.TableCellRendererBase;
import com.zendeno.config.SessionConfig;

import java.awt.Component;

import javax.swing.JList;

public class SessionCellRenderer extends TableCellRendererBase {
    @Override
    public Component getListCellRendererComponent(JList jList, Object obj, int index, boolean isSelected, boolean cellHasFocus) {
        // Only a selected row paints its background.
        setOpaque(isSelected);
        SessionConfig sessionConfig = (SessionConfig) obj;
        super.getListCellRendererComponent(jList, sessionConfig == null ? "session deleted" : sessionConfig.getName(), index, isSelected, cellHasFocus);
        if (sessionConfig != null) {
            setIcon(SessionIcons.getIcon(sessionConfig.getConnectionType()));
        }
        return this;
    }
}
