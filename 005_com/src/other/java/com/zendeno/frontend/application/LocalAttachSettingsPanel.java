/*
 * Session settings panel for attaching to locally started JVMs; it adds only a titled border and
 * an HTML info label whose link is connected to the integration wizard.
 */
package com.zendeno.frontend.application;

import com.welneria.framework.gui.HtmlLabel;
import com.welneria.framework.gui.SwingUtils;
import com.zendeno.frontend.FrontendMessages;

import net.miginfocom.swing.MigLayout;

public class LocalAttachSettingsPanel extends SessionSettingsPanel
{

    public LocalAttachSettingsPanel(ProfiledJvmPanel parent)
    {
        super(parent);
    }

    @Override
    protected void layoutComponents()
    {
        super.layoutComponents();
        SwingUtils.setTitledBorder(this, FrontendMessages.getMessage("local.attach.title"));
        setLayout(new MigLayout("insets 0, wrap", "[grow]", "unrel[]unrel"));
        // format fills the {0} placeholder in the link with wizard, and the component returned by
        // connectWizardLink is what gets added to the panel.
        HtmlLabel infoLabel = new HtmlLabel(FrontendMessages.buildHtml("local.attach.info",
                "When you start this session, a list of locally started JVMs is shown.<p>Note that it is more efficient to run an " +
                        "<a href=\"{0}\">integration wizard</a>. It will modify the start script " +
                        "so that the profiling agent is loaded at startup.</p>").format("wizard"));
        add(connectWizardLink(infoLabel), "growx");
    }
}
