package com.zendeno.core.events;

import com.zendeno.core.comm.loading.LoadInfoResult;
import com.zendeno.core.comm.snapshot.LoadInfo;

/**
 * Interface for handling processing of a <code>LoadInfo</code> request.
 */
public interface LoadInfoHandler {
  /**
   * Processes a LoadInfo request and returns the obtained result.
   *
   * @param info the current loadinfo
   * @return the result to answer with
   */
  LoadInfoResult handleLoadInfo(LoadInfo info);
}
