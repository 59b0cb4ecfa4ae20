// Stand-in for the JDeveloper extension API, which only the JDeveloper host supplies.
package oracle.ide.runner;

import javax.swing.JMenu;

import oracle.ide.Context;
import oracle.ide.model.Node;
import oracle.ide.model.Project;

/**
 * The IDE's run support: the Run menu and which nodes can be run.
 */
public class Runner {
    private static final Runner INSTANCE = new Runner();

    private final JMenu runMenu = new JMenu("Run");

    public static Runner getRunner() {
        return INSTANCE;
    }

    public JMenu getRunMenu() {
        return runMenu;
    }

    /**
     * A project or a Java source can be run.
     */
    public boolean couldNodeBeRunnable(Node node, Class starterFactory) {
        return node instanceof Project || (node != null && node.getURL().getPath().endsWith(".java"));
    }

    public boolean enableRunDebugActions(Context context, Class starterFactory) {
        return couldNodeBeRunnable(RunProcess.getContextNodeForRun(context), starterFactory);
    }
}
