package com.zendeno.agent.probe.event;

/**
 * What a view asks of an event's stack when it lists its frames; the events of a recording answer
 * every query with their whole stack.
 */
public interface EventQuery {
}
