// Stand-in for the installer runtime's com.install4j.api.context.WizardContext (not the real product): only the members this project calls.
package com.install4j.api.context;

public interface WizardContext {

    void setControlButtonText(ControlButtonType buttonType, String text);
}
