/*
 * Shows the first page of the search wizard, offering each SearchMode as a radio button and
 * exposing the choice through getSelectedMode, which the wizard reads when the search step starts.
 * Which buttons are visible depends on the platform.
 */
package com.zendeno.frontend.jvmsearch.wizard;

import com.welneria.framework.gui.RadioButtonGroup;
import com.welneria.framework.gui.WrappingTextLabel;
import com.welneria.framework.platform.SystemUtil;
import com.zendeno.frontend.jvmsearch.JvmSearchWizard;
import com.zendeno.frontend.jvmsearch.SearchMode;

import javax.swing.JPanel;

import net.miginfocom.swing.MigLayout;

/**
 * First wizard page for JVM search, allows the user to decide whether and how
 * to search.
 */
public class SearchModePage extends SearchWizardPage
{
    private static final String PAGE_NAME = SearchModePage.class.getName();

    private RadioButtonGroup modeChooser;

    public SearchModePage(JvmSearchWizard wizard)
    {
        super(wizard, PAGE_NAME);
        setupGui();
    }

    public SearchMode getSelectedMode()
    {
        return (SearchMode) modeChooser.getSelectedValue();
    }

    @Override
    protected String getHeading()
    {
        return "Choose JVM search mode";
    }

    @Override
    protected void initialize()
    {
        super.initialize();

        // Holds one button per SearchMode value, and must exist before createContent adds its
        // buttons.
        modeChooser = new RadioButtonGroup(SearchMode.values());
    }

    @Override
    protected JPanel createContent()
    {
        JPanel panel = new JPanel(new MigLayout("insets 0, wrap", "[grow]", "[]2*para[][]"));
        panel.add(new WrappingTextLabel("Please choose how you would like ZendeNo to search for installed JREs and JDKs. 'Common locations' is fast and will find all relevant JVMs in most cases. You can also skip the automatic search and configure JVMs manually in the next step."),
                "growx");
        modeChooser.addAllTo(panel, "gapleft 15");
        configureModeOptions(modeChooser);
        return panel;
    }

    protected void configureModeOptions(RadioButtonGroup radioButtonGrp)
    {
        // On macOS the local-drive scan is hidden; on other systems the option to skip searching
        // is hidden, so the skip option is offered only on macOS.
        if (SystemUtil.isMacOs())
            radioButtonGrp.getButton(SearchMode.LOCAL_HARD_DRIVES).setVisible(false);
        else
            radioButtonGrp.getButton(SearchMode.NONE).setVisible(false);
    }
}
