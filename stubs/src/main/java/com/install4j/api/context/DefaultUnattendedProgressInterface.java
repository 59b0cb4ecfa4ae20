// Stand-in for the installer runtime's com.install4j.api.context.DefaultUnattendedProgressInterface (not the real product): only the members this project calls.
package com.install4j.api.context;

/**
 * Progress sink for work that runs without a user interface: it only keeps the last values.
 */
public class DefaultUnattendedProgressInterface implements ProgressInterface {
    private volatile String statusMessage;
    private volatile String detailMessage;
    private volatile int percentCompleted;
    private volatile boolean indeterminate;

    public DefaultUnattendedProgressInterface() {
    }

    @Override
    public void setStatusMessage(String message) {
        statusMessage = message;
    }

    @Override
    public void setDetailMessage(String message) {
        detailMessage = message;
    }

    @Override
    public void setPercentCompleted(int percent) {
        percentCompleted = percent;
    }

    @Override
    public void setIndeterminateProgress(boolean indeterminate) {
        this.indeterminate = indeterminate;
    }
}
