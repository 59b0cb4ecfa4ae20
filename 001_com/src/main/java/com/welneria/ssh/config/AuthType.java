package com.welneria.ssh.config;

import com.welneria.framework.util.KeyedEnum;

/**
 * How to authenticate login with the remote server.
 */
public enum AuthType implements KeyedEnum {

    /**
     * Labels come from the message bundle when the enum class loads; the second argument is the
     * persisted key.
     */
    PASSWORD(SshMessages.getString("authentication.type.password.radio"), "password"),
    PRIVATE_KEY(SshMessages.getString("authentication.type.private.key.radio"), "key");

    private final String label;
    private final String key;

    /**
     * Create new authentication.
     * @param label The label.
     * @param key The persisted key.
     */
    AuthType(String label, String key) {
        this.label = label;
        this.key = key;
    }

    /* (non-Javadoc)
     * @see KeyedEnum#getKey()
     */
    @Override
    public String getKey() {
        return key;
    }

    /** @return All values of this type. */
    public AuthType[] allValues() {
        // values() returns a new array on every call, so callers may change it freely.
        return values();
    }

    /**
     * @see Object#toString()
     */
    @Override
    public String toString() {
        return label;
    }

    /* (non-Javadoc)
     * @see KeyedEnum#getEnumValues()
     */
    @Override
    public Enum[] getEnumValues() {
        return allValues();
    }

}
