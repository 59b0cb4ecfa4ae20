// Stand-in for the installer runtime's com.install4j.api.context.ProgressInterface (not the real product): only the members this project calls.
package com.install4j.api.context;

public interface ProgressInterface {

    void setStatusMessage(String message);

    void setDetailMessage(String message);

    void setPercentCompleted(int percent);

    void setIndeterminateProgress(boolean indeterminate);
}
