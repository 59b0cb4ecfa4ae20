package com.zendeno.frontend.tags;

import com.welneria.framework.gui.BaseDialog;
import com.welneria.framework.gui.WindowContext;
import com.zendeno.config.SessionConfig;

/**
 * What a page of the session settings dialog reaches through its host: the session configuration
 * being edited, the dialog that shows the pages and the dialog's modified state.
 */
public interface PanelContext extends WindowContext {

    /**
     * @return the session configuration the pages edit
     */
    SessionConfig getSessionConf();

    /**
     * @return the settings dialog that shows the pages
     */
    BaseDialog getDialog();

    /**
     * @return the context that dialogs opened from a page belong to
     */
    WindowContext getSettings();

    /**
     * Marks the edited settings as changed, or as unchanged after they are saved.
     */
    void setModified(boolean modified);
}
