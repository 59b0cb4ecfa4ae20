/*
 * Lists session types. Each constant has a stored value, an optional older numeric code, a
 * localized label, an icon file name and a category, attach or launch. byCategory filters the
 * constants by category in declaration order, and matchesLegacyValue recognizes the numeric codes.
 * UNKNOWN has an empty value and no code, icon or category.
 */
package com.zendeno.session.setting;

import com.welneria.framework.options.ConfigEnum;
import com.welneria.framework.options.LegacyValueEnum;
import com.zendeno.backend.MessageBundle;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

/**
 * 会话类型
 */
public enum SessionType implements LegacyValueEnum, ConfigEnum {
    UNKNOWN( "", null,
            MessageBundle.getMessage("session.type.unknown.radio"),
            null, null),
    LOCAL_ATTACH("local", "6",
            MessageBundle.getMessage("session.type.local.attach.radio"),
            "session_local_attach.svg", SessionCategory.ATTACH),
    REMOTE_ATTACH("remote", "2",
            MessageBundle.getMessage("session.type.remote.attach.radio"),
            "session_remote_attach.svg", SessionCategory.ATTACH),
    APPLICATION( "launch", "1",
            MessageBundle.getMessage("session.type.application.radio"),
            "session_application.svg", SessionCategory.LAUNCH),
    WEBSTART( "webStart", "5",
            MessageBundle.getMessage("session.type.web.start.radio"),
            "session_webstart.svg", SessionCategory.LAUNCH),
    /**
     * Has no legacy code, so matchesLegacyValue never selects it. It reuses the remote attach
     * icon.
     */
    KUBERNETES( "kubernetes", null,
            MessageBundle.getMessage("session.type.kubernetes.radio"),
            "session_remote_attach.svg", SessionCategory.ATTACH),
    ;
    private final String value;
    private final String code;
    private final String label;
    private final String icon;

    /**
     * Builds a new array on every call. For example, ATTACH gives LOCAL_ATTACH, REMOTE_ATTACH and
     * KUBERNETES, LAUNCH gives APPLICATION and WEBSTART, and null gives only UNKNOWN, whose
     * category is null.
     */
    public static SessionType[] byCategory(SessionCategory category) {
        List<SessionType> list = new ArrayList<>();
        for (SessionType type : values()) {
            if (type.getCategory() == category) {
                list.add(type);
            }
        }
        return list.toArray(new SessionType[0]);
    }

    private final SessionCategory category;

    SessionType(String value, String code, String label, String icon, SessionCategory category) {
        this.value = value;
        this.code = code;
        this.label = label;
        this.icon = icon;
        this.category = category;
    }

    public SessionCategory getCategory() {
        return category;
    }

    public String getIcon() {
        return icon;
    }

    @Override
    public String getConfigValue() {
        return value;
    }

    public SessionType[] getAll() {
        return SessionType.values();
    }

    @Override
    public boolean matchesLegacyValue(String s) {
        // The null guard keeps UNKNOWN and KUBERNETES, whose codes are null, from matching a null
        // input.
        return code != null && Objects.equals(code, s);
    }

    @Override
    public String toString() {
        return this.label;
    }

    @Override
    public Enum[] getEnumValues() {
        return getAll();
    }
}
