/*
 * Callback that maps each received LoadInfo to a LoadInfoResult; finishing automated recording is
 * opt-in.
 */
package com.zendeno.core.events;

import com.zendeno.core.comm.data.LoadInfo;
import com.zendeno.core.settings.results.LoadInfoResult;

public interface LoadInfoListener {

    LoadInfoResult handleLoadInfo(LoadInfo loadInfo);

    default boolean isFinishAutomatedRecording() {
      return false;
    }

}
