package com.zendeno.agent.scripts;

import com.zendeno.api.agent.ScriptContext;
import com.zendeno.api.agent.heap.HeapObject;

/**
 * A user script that gives the group of a heap object; objects for which it returns null go into
 * no group.
 */
public interface HeapObjectGroupScript {

    String evaluate(ScriptContext context, HeapObject object);
}
