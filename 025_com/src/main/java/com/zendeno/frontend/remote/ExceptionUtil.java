package com.zendeno.frontend.remote;

/**
 * Rethrows a caught throwable as it is, so a catch-all block can clean up and pass the failure on.
 */
class ExceptionUtil {

    static void rethrow(Throwable t) throws Exception {
        if (t instanceof Exception) {
            throw (Exception) t;
        }
        if (t instanceof Error) {
            throw (Error) t;
        }
        throw new Exception(t);
    }
}
