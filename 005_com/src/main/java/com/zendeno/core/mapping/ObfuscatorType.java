package com.zendeno.core.mapping;

/**
 * The obfuscators whose mapping files can be read to show original names. The key is the name
 * stored in snapshot metadata and given on the command line.
 */
public enum ObfuscatorType {
    NONE("None", "none"),
    PROGUARD("ProGuard", "proguard"),
    YGUARD("yGuard", "yguard");

    private final String label;
    private final String key;

    ObfuscatorType(String label, String key) {
        this.label = label;
        this.key = key;
    }

    public String getKey() {
        return key;
    }

    /**
     * The name is the key.
     */
    public String getName() {
        return key;
    }

    /**
     * A null key gives null, as does an unknown one.
     */
    public static ObfuscatorType fromKey(String key) {
        for (ObfuscatorType type : values()) {
            if (type.key.equals(key)) {
                return type;
            }
        }
        return null;
    }

    public static ObfuscatorType fromName(String name) {
        return fromKey(name);
    }

    /**
     * The keys joined by '|', as the command-line help lists the values of an option.
     */
    public static String optionValues() {
        StringBuilder sb = new StringBuilder();
        for (ObfuscatorType type : values()) {
            if (sb.length() > 0) {
                sb.append('|');
            }
            sb.append(type.key);
        }
        return sb.toString();
    }

    @Override
    public String toString() {
        return label;
    }
}
