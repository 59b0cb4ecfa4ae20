/*
 * Runs the task's callable and stores its return value, or the exception it throws, in the task's
 * one-element arrays.
 */
package com.welneria.framework.gui;

class CallableRunner2 implements Runnable {
    final WaitDialogTask task;

    CallableRunner2(WaitDialogTask x) {
        task = x;
    }

    public void run() {
        try {
            task.result[0] = task.callable.call();
        } catch (Exception e) {
            task.exception[0] = e;
        }
    }
}
