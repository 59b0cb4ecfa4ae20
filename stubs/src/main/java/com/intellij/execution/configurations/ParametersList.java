// Stand-in for the IDE's command line parameter list, which only the IntelliJ IDEA host supplies.
package com.intellij.execution.configurations;

import java.util.ArrayList;
import java.util.List;

public class ParametersList {
    private final List<String> parameters = new ArrayList<>();

    public String[] getArray() {
        return parameters.toArray(new String[0]);
    }

    public void add(String parameter) {
        parameters.add(parameter);
    }

    public void prepend(String parameter) {
        parameters.add(0, parameter);
    }

    /** Replaces the first parameter that starts with the prefix, or appends the replacement; an empty one removes it. */
    public void replaceOrAppend(String parameterPrefix, String replacement) {
        for (int i = 0; i < parameters.size(); i++) {
            if (parameters.get(i).startsWith(parameterPrefix)) {
                if (replacement.isEmpty()) {
                    parameters.remove(i);
                } else {
                    parameters.set(i, replacement);
                }
                return;
            }
        }
        if (!replacement.isEmpty()) {
            parameters.add(replacement);
        }
    }
}
