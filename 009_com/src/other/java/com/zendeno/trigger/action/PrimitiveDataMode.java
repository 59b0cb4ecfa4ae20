/*
 * Three-way choice for recording primitive data, exposed as a keyed, described option. Each
 * constant has the key "default", "true" or "false", a localized display name returned by
 * toString, and a description. getOptions hands the option framework every constant through
 * listModes.
 */
package com.zendeno.trigger.action;

import com.welneria.framework.beans.DescribedOption;
import com.welneria.framework.beans.KeyedOption;
import com.zendeno.backend.MessageBundle;

public enum PrimitiveDataMode implements KeyedOption, DescribedOption {

    DEFAULT("default", MessageBundle.getMessage("primitive.data.recording.default.radio"), MessageBundle.getText("primitive.data.recording.default",
            "Primitive data recording will be performed depending on the type of the JVM.<p>For IBM JVMs, it is off by default, because the overhead of primitive data recording is high. For all other JVMs, it is on by default, including Oracle HotSpot JVMs.</p>")),
    /**
     * Only DEFAULT carries a description; TRUE and FALSE return null from getDescription.
     */
    TRUE("true", MessageBundle.getMessage("primitive.data.recording.true.radio"), null),
    FALSE("false", MessageBundle.getMessage("primitive.data.recording.false.radio"), null);

    private final String key;
    private final String displayName;
    private final String description;

    private PrimitiveDataMode(String key, String displayName, String description) {
        this.key = key;
        this.displayName = displayName;
        this.description = description;
    }

    @Override
    public String getKey() {
        return key;
    }

    /**
     * An instance method, so a constant is needed to call it; values() returns a fresh array on
     * each call.
     */
    public PrimitiveDataMode[] listModes() {
        return values();
    }
    
    @Override
    public String toString() {
        return displayName;
    }

    @Override
    public String getDescription() {
        return description;
    }

	@Override
	public Enum[] getOptions() {
		return listModes();
	}

}
