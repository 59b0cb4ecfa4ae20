// Stand-in for the JDeveloper extension API, which only the JDeveloper host supplies.
package oracle.ide.compiler;

import java.util.ArrayList;
import java.util.List;

import oracle.ide.Context;

/**
 * The IDE's compiler; it is busy between the start and the end of a build.
 */
public class Compiler {
    private static final Compiler INSTANCE = new Compiler();

    private final List<BuildSystemListener> listeners = new ArrayList<>();
    private volatile boolean busy;

    public static Compiler getCompiler() {
        return INSTANCE;
    }

    public synchronized void addBuildSystemListener(BuildSystemListener listener) {
        listeners.add(listener);
    }

    public synchronized void removeBuildSystemListener(BuildSystemListener listener) {
        listeners.remove(listener);
    }

    /**
     * True while a build runs; the argument narrows the question to one context and may be null.
     */
    public boolean isBusy(Context context) {
        return busy;
    }

    public void buildStarted(Context context) {
        busy = true;
        for (BuildSystemListener listener : copy()) {
            listener.buildWillStart(context);
        }
    }

    public void buildEnded(int errors, int warnings, int errorsFixed) {
        busy = false;
        for (BuildSystemListener listener : copy()) {
            listener.buildFinished(errors, warnings, errorsFixed);
        }
    }

    private synchronized BuildSystemListener[] copy() {
        return listeners.toArray(new BuildSystemListener[0]);
    }
}
