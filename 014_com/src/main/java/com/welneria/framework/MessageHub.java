/*
 * Static registry of the current message handler and message sink, each replaceable at any time
 * through its setter. Until set is called, the default handler writes reports to standard error.
 */
package com.welneria.framework;

public class MessageHub {
    private static MessageHandler handler = new ConsoleMessageHandler();
    private static MessageSink sink = new ConsoleMessageSink();

    public static MessageHandler get() {
        return handler;
    }

    public static void set(MessageHandler handler) {
        MessageHub.handler = handler;
    }

    public static MessageSink getSink() {
        return sink;
    }
    public static void setSink(MessageSink sink) {
        MessageHub.sink = sink;
    }
    private static class ConsoleMessageHandler implements MessageHandler {
        @Override
        public void report(String caption, String text, Level2 level) {
            // Caption and level are dropped; only the text is printed.
            System.err.println(text);
        }
    }

    private MessageHub() {
    }
}
