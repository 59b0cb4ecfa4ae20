/*
 * Prints each reported message to standard error and ignores its level.
 */
package com.welneria.framework;

class ConsoleMessageSink implements MessageSink {
    @Override
    public void report(String message, MessageLevel level) {
        System.err.println(message);
    }
}
