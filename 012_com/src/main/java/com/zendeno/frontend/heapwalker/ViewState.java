/*
 * Empty abstract base for view state objects that undo edits save and restore.
 */
package com.zendeno.frontend.heapwalker;

public abstract class ViewState {
    public ViewState() {
    }
}
