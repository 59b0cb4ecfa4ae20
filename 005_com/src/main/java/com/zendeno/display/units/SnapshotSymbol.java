/*
 * Enumerates the symbols that can mark a snapshot (none, rectangle or circle), each with a key, a
 * code used for lookup and a localized label that toString returns.
 */
package com.zendeno.display.units;

import com.welneria.framework.listener.CodeMatchable;
import com.welneria.framework.listener.NamedEnum;
import com.zendeno.backend.MessageBundle;

import java.util.Objects;

public enum SnapshotSymbol implements NamedEnum, CodeMatchable {
    NONE("none", "1", MessageBundle.getMessage("selection.none")),
    RECT("rectangle", "2", MessageBundle.getMessage("snapshot.symbol.rect")),
    CIRCLE("circle", "3", MessageBundle.getMessage("snapshot.symbol.circle"));

    private final String key;
    private final String code;
    private final String label;

    SnapshotSymbol(String key, String code, String label) {
        this.key = key;
        this.code = code;
        this.label = label;
    }

    @Override
    public String getKey() {
        return key;
    }

    public SnapshotSymbol[] getAllSymbols() {
        return values();
    }

    @Override
    public boolean matchesCode(String code) {
        // Matches only the identical code string; null or an unknown code matches no constant.
        return this.code != null && Objects.equals(this.code, code);
    }

    @Override
    public String toString() {
        return label;
    }

    /**
     * values() yields a new array on each call, so callers may change it without affecting the
     * enum.
     */
    @Override
    public Enum[] getValues() {
        return getAllSymbols();
    }
}
