// Stand-in for the IDE's settings page that the settings search can find, which only the IntelliJ IDEA host supplies.
package com.intellij.openapi.options;

public interface SearchableConfigurable extends Configurable {
    String getId();

    Runnable enableSearch(String option);
}
