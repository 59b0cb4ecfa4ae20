/*
 * Turns a LoadInfo into the SnapshotFilesMessage that handleLoadInfo returns.
 */
package com.zendeno.core.comm.event;

import com.zendeno.core.comm.command.SnapshotFilesMessage;
import com.zendeno.core.comm.response.LoadInfo;

public interface LoadInfoHandler {
   public SnapshotFilesMessage handleLoadInfo(LoadInfo loadInfo);
}
