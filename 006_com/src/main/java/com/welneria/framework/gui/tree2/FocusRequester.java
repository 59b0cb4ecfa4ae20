/*
 * Runnable posted from setVisible that moves keyboard focus to the owner's tree.
 */
package com.welneria.framework.gui.tree2;

class FocusRequester implements Runnable {
    final TreeBrowserPanel owner;
    
    FocusRequester(TreeBrowserPanel owner) {
        this.owner = owner;
    }
    
    @Override
    public void run() {
        owner.tree.requestFocus();
    }
}
