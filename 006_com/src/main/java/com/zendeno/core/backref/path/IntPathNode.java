/*
 * Path node whose id is truncated to an int on construction and widened back by getId.
 */
package com.zendeno.core.backref.path;

class IntPathNode extends AbstractPathNode {
    private int id;

    IntPathNode(long id, AbstractPathNode parent) {
        super(parent);
        this.id = (int) id;
    }

    @Override
    public long getId() {
        return id;
    }
}
