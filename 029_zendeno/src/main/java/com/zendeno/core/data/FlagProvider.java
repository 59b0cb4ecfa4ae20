package com.zendeno.core.data;

/**
 * Data that says whether its third flag was set by the agent.
 */
public interface FlagProvider {

	boolean isFlagC();
}
