package com.zendeno.core.messages;

import com.zendeno.core.comm.message.ThreadState;
import com.zendeno.core.heap2.ThreadRecord;

import java.util.Set;

/**
 * A tree request that collects the call trees of threads: which threads (null: all) and which
 * thread state's times.
 */
public interface CollectRequest<T extends CollectRequest<T>> extends TreeRequest<T> {

   Set<ThreadRecord> threads();

   ThreadState selection();
}
