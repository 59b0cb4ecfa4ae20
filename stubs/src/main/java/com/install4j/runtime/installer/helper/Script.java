// Stand-in for the installer runtime's com.install4j.runtime.installer.helper.Script (not the real product): only the members this project calls.
package com.install4j.runtime.installer.helper;

import java.io.Serializable;

/**
 * Base of the compiled installer scripts: the installer evaluates a script with its arguments.
 */
public abstract class Script implements Serializable {
    private static final long serialVersionUID = 1L;

    protected abstract Object evaluate(Object[] args) throws Exception;
}
