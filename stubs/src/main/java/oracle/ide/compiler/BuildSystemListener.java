// Stand-in for the JDeveloper extension API, which only the JDeveloper host supplies.
package oracle.ide.compiler;

import oracle.ide.Context;

public interface BuildSystemListener {

    void buildWillStart(Context context);

    void buildFinished(int errors, int warnings, int errorsFixed);
}
