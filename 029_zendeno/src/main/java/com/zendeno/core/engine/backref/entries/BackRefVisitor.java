package com.zendeno.core.engine.backref.entries;

/**
 * Receives every entry of an id map in id order, and the progress of the pass in percent.
 */
public interface BackRefVisitor {

    void visit(int ordinal, BackRefEntry entry);

    void progress(int percent);
}
