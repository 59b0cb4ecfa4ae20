/*
 * Adapts a Callable to a Runnable for SwingUtils.callOnEdt, passing the outcome back through slot
 * 0 of arrays the caller owns and reads after invokeAndWait returns.
 */
package com.welneria.framework.gui;

import java.util.concurrent.Callable;

final class CallableRunner implements Runnable {

    final Object[] results;
    final Callable in;
    final Throwable[] errors;

    CallableRunner(Object[] results, Callable in, Throwable[] errors) {
        super();
        this.results = results;
        this.in = in;
        this.errors = errors;
    }

    public void run() {
        try {
            results[0] = in.call();
        }
        catch (Throwable ex) {
            errors[0] = ex;
        }
    }

}
