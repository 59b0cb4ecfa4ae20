// Stand-in for the JDeveloper extension API, which only the JDeveloper host supplies.
package oracle.jdeveloper.compiler;

import oracle.ide.compiler.Compiler;

/**
 * The build system behind the compiler.
 */
public class UnifiedBuildSystem {
    private static final UnifiedBuildSystem INSTANCE = new UnifiedBuildSystem();

    public static UnifiedBuildSystem getInstance() {
        return INSTANCE;
    }

    /**
     * Waits until no build runs, at most the given milliseconds; 0 waits without a limit.
     */
    public void join(long millis) throws InterruptedException {
        long end = millis > 0 ? System.currentTimeMillis() + millis : Long.MAX_VALUE;
        while (Compiler.getCompiler().isBusy(null) && System.currentTimeMillis() < end) {
            Thread.sleep(50);
        }
    }
}
