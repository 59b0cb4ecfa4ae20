/*
 * Lets the user pick sessions from a separately supplied config store and appends them to the
 * global store. setSessionSource must be called before the dialog is shown, because the superclass
 * loads its list from getSessionSource when it becomes visible. After an accepted confirm, each
 * checked session is renumbered and added, and the global store is saved once.
 */
package com.zendeno.frontend.settings.importexport;

import com.welneria.framework.gui.AppFrame;
import com.zendeno.frontend.FrontendUtil;
import com.zendeno.session.ConfigStore;
import com.zendeno.session.Session;

import java.util.Iterator;
import java.util.List;

public class ImportDialog extends SessionSelectionDialog {
    private ConfigStore sessionSource;

    public ImportDialog(AppFrame appframe) {
        super(appframe);
    }

    public void setSessionSource(ConfigStore configstore) {
        sessionSource = configstore;
    }

    @Override
    protected ConfigStore getSessionSource() {
        return sessionSource;
    }

    @Override
    protected String getActionName() {
        return "import";
    }

    @Override
    protected void confirm() {
        super.confirm();
        if (isVisible())
            return;
        ConfigStore configstore = ConfigStore.getInstance();
        List list = getSelectedSessions();
        for (Iterator iterator = list.iterator(); iterator.hasNext(); ) {
            Session sessionconfig2 = (Session) iterator.next();
            // Each imported session takes the next id from the global store, replacing the id it
            // had in the source store, before it joins the session list.
            sessionconfig2.setId(configstore.nextId());
            configstore.getSessions().add(sessionconfig2);
        }

        configstore.saveDefault();
        int i = list.size();
        // The message is parented to the dialog's parent because the dialog is already hidden at
        // this point.
        FrontendUtil.showMessage(getParent(), "Successfully imported " + i + " session" + (i != 1 ? "s" : ""), 1);
    }
}
