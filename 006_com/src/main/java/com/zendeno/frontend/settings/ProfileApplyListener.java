package com.zendeno.frontend.settings;

import com.zendeno.session.ConfigStore;
import com.zendeno.session.DescribedItem;
import com.zendeno.session.Session;

class ProfileApplyListener {
    final SessionStartupDialog dialog;

    ProfileApplyListener(SessionStartupDialog dialog) {
        this.dialog = dialog;
    }

    /**
     * Takes the data of the chosen option (a template id); null (no choice) is ignored. The template
     * is applied, the initial choice is marked done, and only then saved as the default, so the
     * stored config matches the refreshed dialog.
     */
    public void applyProfile(Object templateId) {
        if (templateId != null) {
            Session sessionConfig = dialog.session.getSession2();
            DescribedItem selectedProfile = ConfigStore.getInstance().findTemplate((String) templateId);
            selectedProfile.copyTo(sessionConfig);
            sessionConfig.setTemplateId(selectedProfile.getId());
            sessionConfig.setAskForTemplate(false);
            dialog.refreshAll();
            ConfigStore.getInstance().saveDefault();
        }
    }
}
