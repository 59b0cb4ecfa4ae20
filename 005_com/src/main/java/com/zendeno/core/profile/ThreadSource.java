package com.zendeno.core.profile;

import com.zendeno.core.heap2.ThreadRecord;

/**
 * Looks up the thread records of a session by thread id.
 */
public interface ThreadSource {

    ThreadRecord getThread(long id);
}
