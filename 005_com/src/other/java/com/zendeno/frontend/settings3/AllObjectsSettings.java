/*
 * Sort settings dialog whose only customization is its title text, read from the all-objects
 * message key.
 */
package com.zendeno.frontend.settings3;

import com.zendeno.frontend.FrontendContext;
import com.zendeno.frontend.FrontendMessages;

public class AllObjectsSettings extends AbstractSortSettingsPanel {
    public AllObjectsSettings(FrontendContext f) {
        super(f);
    }

    @Override
    protected String getTitleText() {
        return FrontendMessages.getMessage("all.objects.view.settings.title");
    }
}
