/*
 * Renders each session in a list by its name and session-type icon, leaving the text rendering to
 * QuickSearchListRenderer; a null entry shows the deleted-session label instead of a name.
 */
package com.zendeno.frontend.startcenter;

import com.welneria.framework.gui.quicksearch.QuickSearchListRenderer;
import com.zendeno.frontend.Messages2;
import com.zendeno.settings.SessionConfig2;

import java.awt.Component;

import javax.swing.JList;

public class SessionCellRenderer extends QuickSearchListRenderer
{
    @Override
    public Component getListCellRendererComponent(JList t, Object value, int index, boolean isSelected, boolean cellHasFocus)
    {
        // Opaque only when selected, so unselected rows let the list background show through.
        setOpaque(isSelected);
        SessionConfig2 conf = (SessionConfig2) value;
        super.getListCellRendererComponent(t,
                conf == null ?
                        Messages2.getString("session.deleted.label")   // placeholder for a missing session
                        : conf.getName(), index, isSelected, cellHasFocus);
        if (conf != null) {
            // The icon comes from a per-type cache, so each type's icon file is loaded once.
            setIcon(SessionIconCache.getIcon(conf.getSessionType()));
        }

        return this;
    }
}
