/*
 * Declares a consumer: process accepts content objects and isDone reports completion.
 */
package com.welneria.framework.platform;

public interface Processor {
    void process(Object content);
    boolean isDone();
}
