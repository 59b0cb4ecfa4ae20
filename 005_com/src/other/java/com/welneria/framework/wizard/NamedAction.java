/*
 * A pending action given a name at construction; PhasedDialog hides its overlay before running it.
 */
package com.welneria.framework.wizard;

public abstract class NamedAction extends PendingAction {

    protected NamedAction(String name) {
        setName(name);
    }

    @Override
    public boolean closesFirst() {
        return true;
    }
}
