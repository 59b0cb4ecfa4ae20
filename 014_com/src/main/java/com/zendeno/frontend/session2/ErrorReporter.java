/*
 * Callback through which validation code shows a message and moves focus to the component at
 * fault.
 */
package com.zendeno.frontend.session2;

import javax.swing.JComponent;

public interface ErrorReporter {

    void showError(String msg, JComponent componentToFocus);

}
