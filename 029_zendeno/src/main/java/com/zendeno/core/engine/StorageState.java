package com.zendeno.core.engine;

/**
 * How far the analysis of a heap dump has been stored; kept in the main state of the analysis
 * directory by its value.
 */
public enum StorageState {
    NONE(0);

    private final int value;

    StorageState(int value) {
        this.value = value;
    }

    public int getValue() {
        return value;
    }

    public static StorageState fromValue(int value) {
        for (StorageState state : values()) {
            if (state.value == value) {
                return state;
            }
        }
        throw new IllegalArgumentException("storage state " + value);
    }
}
