package com.zendeno.config.splitting;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * What a script of a probe can refer to besides its own text: the names of the definitions that
 * are available to it.
 */
public class ExpressionSettings {
    private final List<String> definitionNames;

    public ExpressionSettings(List<String> definitionNames) {
        this.definitionNames = definitionNames != null ? new ArrayList<String>(definitionNames) : new ArrayList<String>();
    }

    public List<String> getDefinitionNames() {
        return Collections.unmodifiableList(definitionNames);
    }
}
