// Stand-in for the installer runtime's com.install4j.runtime.installer.frontend.GUIProgressInterface (not the real product): only the members this project calls.
package com.install4j.runtime.installer.frontend;

import com.install4j.api.context.ProgressInterface;

/**
 * Base of progress displays in a user interface; subclasses show what they need.
 */
public class GUIProgressInterface implements ProgressInterface {

    @Override
    public void setStatusMessage(String message) {
    }

    @Override
    public void setDetailMessage(String message) {
    }

    @Override
    public void setPercentCompleted(int percent) {
    }

    @Override
    public void setIndeterminateProgress(boolean indeterminate) {
    }
}
