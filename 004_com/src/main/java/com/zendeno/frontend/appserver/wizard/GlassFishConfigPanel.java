/*
 * Adapts the config-file page with server-specific texts. The usual-file-name row gets a different
 * caption. The generated-file notice is replaced by a note that profiling is on by default and
 * needs a server restart. Because the modification warning is non-null, the base page shows it in
 * bold and asks OK or Cancel on the console.
 */
package com.zendeno.frontend.appserver.wizard;

import com.zendeno.frontend.FrontendMessages;
import com.zendeno.frontend.appserver.WizardContext;
import com.zendeno.frontend.appserver.integration.AbstractConfigFilePage;

public class GlassFishConfigPanel extends ConfigFilePanel {
    public GlassFishConfigPanel(WizardContext context, AbstractConfigFilePage configInfo) {
        super(context, configInfo);
    }

    @Override
    protected String getUsualFileNameLabel() {
        return FrontendMessages.getMessage("name.of.the.config.file.label");
    }

    @Override
    protected String getGeneratedFileNotice() {
        return FrontendMessages.getText("glassfish.info", "Profiling will be enabled by default and requires a restart of the server. You can switch off profiling in the " +
                "admin server on the JVM Settings->Profiler page.");
    }

    @Override
    protected String getModificationWarning() {
        return FrontendMessages.getMessage("config.file.modification.warning.label");
    }
}
