/*
 * Hooks SessionWriter calls after reading a snapshot and before writing one.
 */
package com.zendeno.core.model;

import com.zendeno.core.analysis.LoadConnection;

public interface SnapshotListener
{
    public void beforeWrite(SessionWriter writer);

    public void afterRead(SessionWriter writer, LoadConnection conn);
}
