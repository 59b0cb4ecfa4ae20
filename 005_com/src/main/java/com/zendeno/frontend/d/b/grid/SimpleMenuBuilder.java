/*
 * MenuBuilder that runs initialize right after construction; the one-argument form uses the full,
 * non-compact layout.
 */
package com.zendeno.frontend.d.b.grid;

public final class SimpleMenuBuilder extends MenuBuilder {

    public SimpleMenuBuilder(BaseTablePanel owner) {
        this(owner, false);
    }

    public SimpleMenuBuilder(BaseTablePanel owner, boolean compact) {
        super(owner, compact);
        initialize();
    }
}
