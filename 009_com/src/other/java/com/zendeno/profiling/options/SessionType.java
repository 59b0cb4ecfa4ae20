/*
 * Lists the session kinds. Each has a key, an optional code string, a bundle label, an icon path
 * and a ConnectionMode category. getTypesByCategory filters the constants by category, and
 * matchesCode maps a code string back to a constant.
 */
package com.zendeno.profiling.options;

import com.welneria.framework.config.CodeMatcher;
import com.welneria.framework.config.PersistentEnum;
import com.zendeno.backend.MessageBundle;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

public enum SessionType implements PersistentEnum, CodeMatcher {

    /**
     * UNKNOWN has an empty key and a null code, icon and category. It never matches a code, and
     * getTypesByCategory only returns it when called with null.
     */
    UNKNOWN("", null, MessageBundle.getMessage("session.type.unknown.radio"), null, null),
    LOCAL_ATTACH("local", "6", MessageBundle.getMessage("session.type.local.attach.radio"),
                 "session_local_attach_16.png", ConnectionMode.ATTACH),
    REMOTE_ATTACH("remote", "2", MessageBundle.getMessage("session.type.remote.attach.radio"),
                  "session_remote_attach_16.png", ConnectionMode.ATTACH),
    APPLICATION("launch", "1", MessageBundle.getMessage("session.type.application.radio"),
                "session_application_16.png", ConnectionMode.LAUNCH),
    WEBSTART("webStart", "5", MessageBundle.getMessage("session.type.web.start.radio"),
             "session_webstart_16.png", ConnectionMode.LAUNCH),
    /**
     * KUBERNETES has no code, so matchesCode never returns true for it, and it uses the same icon
     * as REMOTE_ATTACH.
     */
    KUBERNETES("kubernetes", null, MessageBundle.getMessage("session.type.kubernetes.radio"),
               "session_remote_attach_16.png", ConnectionMode.ATTACH);

    /**
     * The result keeps declaration order: ATTACH gives LOCAL_ATTACH, REMOTE_ATTACH and KUBERNETES,
     * and LAUNCH gives APPLICATION and WEBSTART. A new array is built on each call.
     */
    public static SessionType[] getTypesByCategory(ConnectionMode connectionMode) {
        List<SessionType> matchingTypes = new ArrayList<SessionType>();
        for (SessionType sessionType : values()) {
            if (sessionType.getCategory() == connectionMode) {
                matchingTypes.add(sessionType);
            }
        }
        return matchingTypes.toArray(new SessionType[0]);
    }

    private final String key, code, label, iconPath;
    private final ConnectionMode category;

    private SessionType(String key, String code, String label, String iconPath, ConnectionMode category) {
        this.key = key;
        this.code = code;
        this.label = label;
        this.iconPath = iconPath;
        this.category = category;
    }

    public ConnectionMode getCategory() {
        return category;
    }

    public String getIconPath() {
        return iconPath;
    }

    @Override
    public String getKey() {
        return key;
    }

    @Override
    public SessionType[] getValues() {
        return values();
    }

    @Override
    public boolean matchesCode(String str) {
        // The null check matters for UNKNOWN and KUBERNETES. Without it, Objects.equals(null,
        // null) would make them match a null argument.
        return code != null && Objects.equals(code, str);
    }

    @Override
    public String toString() {
        // Shows the bundle label; the key stays internal.
        return label;
    }

}
