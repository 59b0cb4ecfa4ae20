package com.zendeno.agent.scripts;

import com.zendeno.api.agent.ScriptContext;
import com.zendeno.api.agent.heap.HeapObject;

/**
 * A user script that tells the heap walker whether a heap object is kept by a filter.
 */
public interface HeapObjectFilterScript {

    boolean evaluate(ScriptContext context, HeapObject object);
}
