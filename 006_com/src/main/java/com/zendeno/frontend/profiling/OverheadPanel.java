/*
 * Overhead panel for the template settings editor; it keeps the inherited behaviour but replaces
 * the title with text noting that active recordings add their own overhead.
 */
package com.zendeno.frontend.profiling;

class OverheadPanel extends com.zendeno.frontend.settings.OverheadPanel {

    final TemplateSettingsEditor owner;

    OverheadPanel(TemplateSettingsEditor owner) {
        super();
        this.owner = owner;
    }

    @Override
    protected String getTitle() {
        return "The overhead is calculated for the selected profiling settings. In addition, the active recordings add their own overhead.";
    }

}
