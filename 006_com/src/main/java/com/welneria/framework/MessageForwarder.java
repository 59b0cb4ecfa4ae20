/*
 * Forwards every reported message to the installed framework's showMessage, with the current frame
 * as the parent component.
 */
package com.welneria.framework;

import com.welneria.framework.gui.AppFrame;

class MessageForwarder implements MessageSink {
    private AppFramework framework;

    public MessageForwarder(AppFramework framework) {
        this.framework = framework;
    }

    @Override
    public void report(String message, MessageLevel level) {
        framework.showMessage(AppFrame.getCurrentFrame(), message, toCode(level));
    }

    /**
     * ERROR becomes kind 0, WARNING becomes kind 2, and INFO or any other level becomes kind 1.
     */
    private int toCode(MessageLevel level) {
        switch (level) {
            case ERROR:
                return 0;
            case WARNING:
                return 2;
            default:
                return 1;
        }
    }
}
