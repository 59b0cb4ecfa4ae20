/*
 * Logs each reported error, then formats the message with its exception and top stack frame and
 * queues an ErrorDialogTask via invokeLater, so the dialog opens on the UI thread rather than on
 * the reporting thread.
 */
package com.zendeno.integrations.idea.base;

import com.intellij.openapi.application.ApplicationManager;
import com.intellij.openapi.diagnostic.Logger;
import com.zendeno.integrations.protocol.ZendeNoErrorHandler;

class ErrorReporter implements ZendeNoErrorHandler
{
    private final Logger log = Logger.getInstance(strings[2]);

    @Override
    public void showError(String message, Exception e) {
        if (e != null) {
            log.error(message, e);
        } else {
            log.error(message);
            if (ProfilingSession.debugEnabled) {
                log.error(message, e);
            }
        }

        String completeMessage = buildErrorMessage(message, e);
        ApplicationManager.getApplication().invokeLater(new ErrorDialogTask(this, completeMessage));
    }

    /**
     * With a null exception the message is returned as is; otherwise the exception's toString
     * follows it, plus the first stack frame closed by ']' when the trace is not empty.
     */
    private String buildErrorMessage(String message, Exception e) {
        StringBuilder builder = new StringBuilder(message);

        if (e != null) {
            builder.append(strings[0]).append(e);
            StackTraceElement[] stackTrace = e.getStackTrace();

            if (stackTrace.length > 0) {
                builder.append(strings[1]).append(stackTrace[0]).append(']');
            }
        }

        return builder.toString();
    }

    private static final String [] strings = new String[] {"", "", ""};
}
