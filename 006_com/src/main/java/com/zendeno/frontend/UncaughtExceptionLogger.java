/*
 * Uncaught-exception handler that prints every throwable and, for OutOfMemoryError or any subclass
 * of it, also shows the out-of-memory message.
 */
package com.zendeno.frontend;

final class UncaughtExceptionLogger implements Thread.UncaughtExceptionHandler {
    UncaughtExceptionLogger() {
    }

    @Override
    public void uncaughtException(Thread thread, Throwable throwable) {
        throwable.printStackTrace();
        if (throwable instanceof OutOfMemoryError) {
            FrontendUtil.showOutOfMemoryError();
        }
    }
}
