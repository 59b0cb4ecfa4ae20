package com.zendeno.frontend.callgraph;

import com.zendeno.core.comm.command.ThreadState;

/**
 * Gives a node table the thread state currently chosen by its owner.
 */
public interface NodeSelectionSource {

    ThreadState getThreadStatus();

}
