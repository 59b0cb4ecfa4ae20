/*
 * Lists what happens when the profiled VM exits: nothing, keep it alive, or save a snapshot, each
 * with a key, an id from 1 to 3 and a localized description. toString shows the description, and
 * getTypedValues and getValues expose all three constants to generic settings code through the
 * NamedEnum and EnumValuesProvider contracts.
 */
package com.zendeno.core.calltree.request;

import com.welneria.framework.listener.DisplayName;
import com.welneria.framework.listener.EnumValuesProvider;
import com.welneria.framework.listener.NamedEnum;

@DisplayName(value="VM_EXIT_HANDLING")
public enum VmExitHandling implements NamedEnum,
        EnumValuesProvider {
    NONE("none", 1, com.zendeno.core.CoreMessages.getString("vm.exit.handling.none")),
    KEEP_ALIVE("keepAlive", 2, com.zendeno.core.CoreMessages.getString("vm.exit.handling.keep.alive")),
    SAVE_SNAPSHOT("saveSnapshot", 3, com.zendeno.core.CoreMessages.getString("vm.exit.handling.save.snapshot"));

    private String key;

    private int id;

    private String description;

    private VmExitHandling(String key, int id, String description) {
        this.key = key;
        this.id = id;
        this.description = description;
    }

    @Override
    public int getId() {
        return this.id;
    }

    @Override
    public String getKey() {
        return this.key;
    }

    @Override
    public String toString() {
        return this.description;
    }

    public VmExitHandling[] getTypedValues() {
        return values();
    }

    @Override
    public Enum[] getValues() {
        return getTypedValues();
    }
}
