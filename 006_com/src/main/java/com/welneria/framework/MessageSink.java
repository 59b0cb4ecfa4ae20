package com.welneria.framework;

/**
 * Non-gui compatible interface for reporting information to the
 * current GUI or the console.
 */
public interface MessageSink {
    /**
     * Implementations choose how, or whether, the level is shown.
     */
    public void report(String message, MessageLevel level);
}
