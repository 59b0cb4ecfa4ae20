/*
 * Concrete menu builder that calls initialize once the superclass constructor has stored the owner
 * and the flag.
 */
package com.zendeno.frontend.table;

public final class DefaultContextMenuBuilder extends ContextMenuBuilder {

    public DefaultContextMenuBuilder(TableView owner) {
        this(owner, false);
    }

    public DefaultContextMenuBuilder(TableView owner, boolean withoutDetails) {
        super(owner, withoutDetails);
        initialize();
    }

}
