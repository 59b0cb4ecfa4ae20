/*
 * Holds the process-wide message sink, which prints to the console until AppFramework.install
 * replaces it with a forwarder.
 */
package com.welneria.framework;

public class MessageHub {
    private static MessageSink sink = new ConsoleMessageSink();

    public static MessageSink getSink() {
        return sink;
    }

    public static void setSink(MessageSink sink) {
        MessageHub.sink = sink;
    }

    private MessageHub() {}
}
