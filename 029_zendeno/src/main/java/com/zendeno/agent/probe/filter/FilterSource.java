package com.zendeno.agent.probe.filter;

/**
 * A filter built from text the user typed; gives that text back.
 */
public interface FilterSource {
    String getInputText();
}
