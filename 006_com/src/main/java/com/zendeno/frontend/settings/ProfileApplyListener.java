package com.zendeno.frontend.settings;

import com.welneria.framework.gui.commandlink.CommandLinkButton;
import com.welneria.framework.gui.event.ValueListener;
import com.zendeno.session.ConfigStore;
import com.zendeno.session.DescribedItem;
import com.zendeno.session.Session;

class ProfileApplyListener implements ValueListener {
    final SessionStartupDialog dialog;

    ProfileApplyListener(SessionStartupDialog dialog) {
        this.dialog = dialog;
    }

    /**
     * A null button is ignored. The template is applied, marked unmodified, and only then saved as
     * the default, so the stored config matches the refreshed dialog.
     */
    public void applyProfile(CommandLinkButton button) {
        if (button != null) {
            Session sessionConfig = dialog.session.getSession2();
            DescribedItem selectedProfile = ConfigStore.getInstance().findTemplate((String) button.getData());
            selectedProfile.copyTo(sessionConfig);
            sessionConfig.setTemplateId(selectedProfile.getId());
            sessionConfig.setTemplateModified(false);
            dialog.refreshAll();
            ConfigStore.getInstance().saveDefault();
        }
    }

    @Override
    public void handle(Object source) {
        applyProfile((CommandLinkButton) source);
    }
}
