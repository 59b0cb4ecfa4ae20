/*
 * Settings that tree requests read when writing: depth, enabled state, verbose mode and node kind.
 */
package com.zendeno.core.comm.messages;

import com.zendeno.core.model.NodeKind;

public interface RequestOptions {

    public int getDepth();

    public boolean isEnabled();

    public boolean isVerbose();

    public NodeKind getKind();

}
