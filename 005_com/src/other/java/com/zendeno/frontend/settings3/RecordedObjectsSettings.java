/*
 * Sort settings dialog whose only customization is its title text, read from the recorded-objects
 * message key.
 */
package com.zendeno.frontend.settings3;

import com.zendeno.frontend.FrontendContext;
import com.zendeno.frontend.FrontendMessages;

public class RecordedObjectsSettings extends AbstractSortSettingsPanel {
    public RecordedObjectsSettings(FrontendContext f) {
        super(f);
    }

    @Override
    protected String getTitleText() {
        return FrontendMessages.getMessage("recorded.objects.view.settings.title");
    }
}
