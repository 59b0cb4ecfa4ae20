/*
 * Lists the object-liveness choices, each with a localised label, a short API name and a numeric
 * id. fromApiName and fromLabel both turn null into LIVE and an unknown string into null. getKey
 * returns the API name, while matchesName compares against the constant name, so "GCED" matches
 * GCED but "gc" does not.
 */
package com.zendeno.core.calltree.request;

import com.welneria.framework.listener.ApiNamed;
import com.welneria.framework.listener.Matchable;
import com.welneria.framework.listener.NamedEnum;
import com.zendeno.core.CoreMessages;

import java.util.Objects;

public enum LivenessMode implements NamedEnum, Matchable, ApiNamed {
    LIVE(CoreMessages.getString("liveness.type.live"), "live", 1),
    GCED(CoreMessages.getString("liveness.type.gced"), "gc", 2),
    ALL(CoreMessages.getString("liveness.type.all"), "all", 3);

    /**
     * Read from CoreMessages once, when the enum is initialised.
     */
    public static final String DEFAULT_LABEL = CoreMessages.getString("liveness.mode.parameter.label");

    public static final String PARAMETER_KEY = "livenessMode";

    private final String label;
    private final String apiName;
    private final int id;

    public static LivenessMode fromApiName(final String apiName) {
        // A missing value defaults to LIVE. A value that is given but unknown returns null, so
        // callers have to check for it.
        if (apiName == null) return LIVE;

        for (LivenessMode livenessMode : values()) {
            if (livenessMode.getApiName().equals(apiName)) {
                return livenessMode;
            }
        }

        return null;
    }

    public static LivenessMode fromLabel(final String label) {
        // Labels come from CoreMessages, so this lookup only works with the current locale's text.
        if (label == null) return LIVE;

        for (LivenessMode livenessMode : values()) {
            if (livenessMode.getLabel().equals(label)) {
                return livenessMode;
            }
        }

        return null;
    }

    LivenessMode(String label, String apiName, int id) {
        this.label = label;
        this.apiName = apiName;
        this.id = id;
    }

    public String getLabel() {
        return label;
    }

    @Override
    public String getApiName() {
        return apiName;
    }

    public int getId() {
        return id;
    }

    /**
     * The key is the API name, for example "gc" for GCED, not the constant name.
     */
    @Override
    public String getKey() {
        return apiName;
    }

    public LivenessMode[] allValues() {
        return LivenessMode.values();
    }

    @Override
    public boolean matchesName(final String name) {
        // Compares with name(), which is case-sensitive; a null name gives false because name() is
        // never null.
        return Objects.equals(this.name(), name);
    }

    @Override
    public String toString() {
        return label;
    }

    @Override
    public Enum[] getEnumValues() {
        return allValues();
    }
}
