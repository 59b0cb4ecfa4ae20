// Stand-in for the JBuilder OpenTools API, which only the JBuilder host supplies.
package com.borland.primetime.runtime;

import java.util.ArrayList;
import java.util.List;

/**
 * Holds the optimizers the run command offers.
 */
public class RuntimeManager {
    private static final List<Optimizer> OPTIMIZERS = new ArrayList<>();

    public static void registerOptimizer(Optimizer optimizer) {
        synchronized (OPTIMIZERS) {
            OPTIMIZERS.add(optimizer);
        }
    }

    public static Optimizer[] getOptimizers() {
        synchronized (OPTIMIZERS) {
            return OPTIMIZERS.toArray(new Optimizer[0]);
        }
    }
}
