package com.welneria.framework;

/**
 * Holds the handler used to report errors, warnings or other messages. Until another handler is installed,
 * messages are printed to standard error.
 */
public class ReportHub {
    /**
     * Default handler until setHandler is called, so early reports still reach standard error.
     */
    private static ReportHandler handler = new StderrReportHandler();

    private ReportHub() {
    }
    
    public static ReportHandler getHandler() {
        return handler;
    }

    public static void setHandler(ReportHandler handler) {
        ReportHub.handler = handler;
    }

    private static class StderrReportHandler implements ReportHandler {

        /**
         * Only the message is printed; title and severity are dropped.
         */
        @Override
        public void report(String title, String message, Severity severity) {
            System.err.println(message);
        }
    }
}
