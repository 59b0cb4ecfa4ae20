// Stand-in for the installer runtime's com.install4j.runtime.installer.helper.comm.actions.RunAction (not the real product): only the members this project calls.
package com.install4j.runtime.installer.helper.comm.actions;

import com.install4j.api.context.Context;

import java.io.Serializable;

/**
 * Work handed to the installer's helper process.
 */
public abstract class RunAction implements Serializable {
    private static final long serialVersionUID = 1L;

    protected abstract void run(Context context) throws Exception;
}
