/*
 * Callback a page uses to register itself, raise the dirty flag and reach its dialog.
 */
package com.welneria.framework.gui;

public interface PageHost {

    void setDirty(boolean dirty);

    void addPage(BasePage page);

    BaseDialog getContext();

}
