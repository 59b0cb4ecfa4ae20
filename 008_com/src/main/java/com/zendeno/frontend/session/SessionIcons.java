/*
 * Caches one icon per SessionKind. On the first request for a kind it loads the icon named by that
 * kind, or uses GuiHelper.emptyIcon when the kind names none, and it stores the result so later
 * lookups skip loading.
 */
package com.zendeno.frontend.session;

import com.zendeno.frontend.GuiHelper;
import com.zendeno.launch.SessionKind;

import java.util.EnumMap;

import javax.swing.Icon;

public class SessionIcons {
    private static EnumMap<SessionKind, Icon> ICONS = new EnumMap<SessionKind, Icon>(SessionKind.class);

    public static Icon getIcon(SessionKind kind) {
        Icon icon = ICONS.get(kind);
        if (icon == null) {
            String name = kind.getIcon();
            if (name != null) {
                icon = GuiHelper.loadIcon(name);
            } else {
                icon = GuiHelper.emptyIcon;
            }
            ICONS.put(kind, icon);
        }
        return icon;
    }
}
