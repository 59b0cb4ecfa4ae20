// Stand-in for the installer runtime's com.install4j.api.formcomponents.FormComponent (not the real product): only the members this project calls.
package com.install4j.api.formcomponents;

public interface FormComponent {

    void setVisible(boolean visible);
}
