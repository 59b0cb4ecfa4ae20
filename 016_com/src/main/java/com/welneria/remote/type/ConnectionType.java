/*
 * Lists the two remote connection kinds, each pairing a fixed lower-case label returned by
 * getLabel with a display name looked up through RemoteStrings. toString returns that display
 * name, and getEnumValues, overridden in each constant body, returns every constant through
 * getAll.
 */
package com.welneria.remote.type;

import com.welneria.framework.util.LabeledEnum;

/**
 * Enumeration of supported remote connection types.
 */
public enum ConnectionType implements LabeledEnum {

    /** SSH tunnel connection */
    SSH("ssh") {
        @Override
        protected String getDisplayName() {
            return RemoteStrings.get("remote.type.ssh.tunnel");
        }

        @Override
        public Enum[] getEnumValues() {
            return super.getAll();
        }
    },
    /** Direct connection */
    DIRECT("direct") {
        @Override
        protected String getDisplayName() {
            return RemoteStrings.get("remote.type.direct");
        }

        @Override
        public Enum[] getEnumValues() {
            return super.getAll();
        }
    };

    private final String label;

    private ConnectionType(String label) {
        this.label = label;
    }

    /**
     * Each constant supplies its own lookup key, so any new constant needs a body that implements
     * this.
     */
    protected abstract String getDisplayName();

    @Override
    public String getLabel() {
        return label;
    }

    public ConnectionType[] getAll() {
        return values();
    }

    @Override
    public String toString() {
        return getDisplayName();
    }

    @Override
    public Enum[] getEnumValues() {
        return getAll();
    }
}
