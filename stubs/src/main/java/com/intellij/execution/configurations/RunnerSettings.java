// Stand-in for the IDE's per-runner settings of a run, which only the IntelliJ IDEA host supplies.
// Older hosts hand a runner its settings as data plus the run profile (getData, getRunProfile);
// newer ones let the runner's own settings object be this type and store itself as XML
// (readExternal, writeExternal). Both generations of the plug-in are built against this one type.
package com.intellij.execution.configurations;

import org.jdom.Element;

public interface RunnerSettings<T> {
    /** The runner's data; a settings object of the newer kind is its own data. */
    @SuppressWarnings("unchecked")
    default T getData() {
        return (T) this;
    }

    /** The profile the settings belong to, which the older hosts hand along; newer ones pass it apart. */
    default RunProfile getRunProfile() {
        return null;
    }

    default void readExternal(Element element) {
    }

    default void writeExternal(Element element) {
    }
}
