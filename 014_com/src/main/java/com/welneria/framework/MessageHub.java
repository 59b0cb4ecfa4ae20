package com.welneria.framework;

public class MessageHub {
    /**
     * Defaults to stderr output until an application installs its own handler.
     */
    private static MessageHandler handler = new ConsoleMessageHandler();

    public static MessageHandler get() {
        return handler;
    }

    public static void set(MessageHandler handler) {
        MessageHub.handler = handler;
    }

    private static class ConsoleMessageHandler implements MessageHandler {
        @Override
        public void report(String caption, String text, Level2 level) {
            // Only the text is printed; the caption and level are ignored.
            System.err.println(text);
        }
    }

    private MessageHub() {
    }
}
