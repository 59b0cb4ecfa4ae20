/*
 * Declares what a session exposes: whether it is connected, running a command with a request to
 * get profiling data back, and accessors for its agent client and three stores.
 */
package com.zendeno.core.connection;

import com.zendeno.agent.io.ObjectReadable;
import com.zendeno.core.client.ClientBase;
import com.zendeno.core.base.CommandType;
import com.zendeno.core.snapshot.ClassDescRegistry;
import com.zendeno.core.snapshot.MethodDescStore;
import com.zendeno.core.snapshot.ProfilingData;
import com.zendeno.core.snapshot.ValueLookup;

public interface Session2 {
    boolean isConnected();

    ProfilingData execute(CommandType command, ObjectReadable request);

    ClassDescRegistry getObjectStore();

    MethodDescStore getClassRegistry();

    ClientBase getAgent();

    ValueLookup getEventStore();
}
