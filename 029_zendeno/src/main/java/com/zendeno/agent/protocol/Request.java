package com.zendeno.agent.protocol;

/**
 * A request of the frontend that a profiling session answers with profiling data; the command
 * type tells which kind of request it is.
 */
public interface Request {
}
