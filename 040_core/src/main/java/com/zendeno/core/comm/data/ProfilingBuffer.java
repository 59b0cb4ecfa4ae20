package com.zendeno.core.comm.data;

/**
 * The buffer in which a connection keeps the profiling data received from the agent. Its users
 * only hold it and hand it on; they call no members of it.
 */
public class ProfilingBuffer {
}
