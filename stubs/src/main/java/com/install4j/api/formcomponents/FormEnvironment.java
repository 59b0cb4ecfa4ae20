// Stand-in for the installer runtime's com.install4j.api.formcomponents.FormEnvironment (not the real product): only the members this project calls.
package com.install4j.api.formcomponents;

/**
 * The form a component sits on. The project only passes it around.
 */
public interface FormEnvironment {
}
