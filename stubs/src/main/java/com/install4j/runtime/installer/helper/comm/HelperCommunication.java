// Stand-in for the installer runtime's com.install4j.runtime.installer.helper.comm.HelperCommunication (not the real product): only the members this project calls.
package com.install4j.runtime.installer.helper.comm;

import com.install4j.api.context.Context;
import com.install4j.runtime.installer.helper.Logger;
import com.install4j.runtime.installer.helper.comm.actions.RunAction;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

/**
 * Runs actions in a helper with other privileges. There is no elevated helper process here, so
 * actions run in this process, with the privileges it has and without an installer context.
 */
public class HelperCommunication {
    private static final HelperCommunication INSTANCE = new HelperCommunication();

    private HelperCommunication() {
    }

    public static HelperCommunication getInstance() {
        return INSTANCE;
    }

    public void executeAction(ExecutionContext executionContext, RunAction action) {
        try {
            Method run = RunAction.class.getDeclaredMethod("run", Context.class);
            run.setAccessible(true);
            run.invoke(action, (Context) null);
        } catch (InvocationTargetException e) {
            Logger.getInstance().log(e.getCause());
        } catch (ReflectiveOperationException e) {
            Logger.getInstance().log(e);
        }
    }
}
