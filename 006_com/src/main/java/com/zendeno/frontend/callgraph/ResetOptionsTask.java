/*
 * Runnable that resets the options held by the owner of a CallGraphView.
 */
package com.zendeno.frontend.callgraph;

class ResetOptionsTask implements Runnable {
    final CallGraphView owner;

    ResetOptionsTask(CallGraphView owner) {
        this.owner = owner;
    }

    @Override
    public void run() {
        owner.getOwner().resetOptions();
    }

}
