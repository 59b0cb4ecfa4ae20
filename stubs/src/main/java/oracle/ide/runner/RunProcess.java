// Stand-in for the JDeveloper extension API, which only the JDeveloper host supplies.
package oracle.ide.runner;

import oracle.ide.Context;
import oracle.ide.Ide;
import oracle.ide.model.Node;
import oracle.ide.model.Project;

/**
 * A run of something in the IDE, for a context.
 */
public abstract class RunProcess {
    protected Context context;

    protected RunProcess(Context context) {
        this.context = context;
    }

    /**
     * The node a run in the context starts: the selected node, else the context's project.
     */
    public static Node getContextNodeForRun(Context context) {
        if (context == null) {
            return null;
        }
        return context.getNode() != null ? context.getNode() : context.getProject();
    }

    /**
     * The context's project, else the active one.
     */
    public static Project getProject(Context context) {
        if (context != null && context.getProject() != null) {
            return context.getProject();
        }
        return Ide.getActiveProject();
    }
}
