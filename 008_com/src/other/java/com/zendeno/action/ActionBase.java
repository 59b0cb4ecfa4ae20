/*
 * Abstract named action whose one-argument constructor leaves the name null.
 */
package com.zendeno.action;

public abstract class ActionBase extends NamedAction {
    protected ActionBase(String type) {
        this(type, null);
    }

    protected ActionBase(String type, String name) {
        super(type, name);
    }
}
