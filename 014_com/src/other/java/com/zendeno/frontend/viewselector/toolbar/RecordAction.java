/*
 * Fills in RecordToggleAction's on and off texts from two subclass strings, getRecordedName and
 * getToolbarLabel, so a subclass only names what it records. The first toolbar line is "Record" or
 * "Stop" followed by getQualifier, which is empty unless overridden, and the second line is the
 * toolbar label.
 */
package com.zendeno.frontend.viewselector.toolbar;

import com.welneria.framework.platform.StringUtils;
import com.zendeno.frontend.SessionFrame;

public abstract class RecordAction extends RecordToggleAction {

    public RecordAction(SessionFrame context) {
        super(context);
    }

    protected abstract String getRecordedName();

    protected abstract String getToolbarLabel();

    /**
     * setRecording(false) fires the recording change and switches the display to the off state,
     * while the action stays disabled.
     */
    public void disableRecording() {
        setEnabled(false);
        setRecording(false);
    }

    @Override
    protected void initialize() {
        super.initialize();
        // Runs after super.initialize, which has applied the off state and disabled the action.
        putValue(COMMON_NAME_KEY, StringUtils.capitalize(getRecordedName()));
    }

    @Override
    protected String getOffName() {
        return "Record " + StringUtils.capitalizeWords(getRecordedName());
    }

    @Override
    protected String[] getOffToolbarText() {
        String qualifier = getQualifier();
        return new String[]{"Record" + qualifier, getToolbarLabel()};
    }

    protected String getQualifier() {
        return "";
    }

    @Override
    protected String getOffTooltip() {
        return "Record " + getRecordedName();
    }

    @Override
    protected String getOnName() {
        return "Stop Recording " + StringUtils.capitalizeWords(getRecordedName());
    }

    @Override
    protected String[] getOnToolbarText() {
        String qualifier = getQualifier();
        return new String[]{"Stop" + qualifier, getToolbarLabel()};
    }

    @Override
    protected String getOnTooltip() {
        return "Stop recording " + getRecordedName();
    }
}
