/*
 * First step of the JVM search wizard, where the user picks a SearchType from a radio group built
 * over all its values. getSelectedMode reports the choice for the wizard to act on. One option is
 * hidden per platform, so macOS never offers the local hard drive search and other systems never
 * offer skipping the search.
 */
package com.zendeno.frontend.jvmsettings.dialogs;

import com.welneria.framework.gui.HtmlTextPane;
import com.welneria.framework.gui.RadioButtonGroup;
import com.zendeno.app.ApplicationUtil;
import com.zendeno.frontend.FrontendMessages;
import com.zendeno.frontend.jvmlist.SearchType;
import com.zendeno.frontend.jvmsettings.JvmWizard;

import javax.swing.JPanel;

import net.miginfocom.swing.MigLayout;

public class JvmSearchModeDialog extends AbstractJvmDialog
{
    private static final String className = JvmSearchModeDialog.class.getName();

    private RadioButtonGroup<SearchType> modeSelector;

    public JvmSearchModeDialog(JvmWizard wizard)
    {
        super(wizard, className);
        init();
    }

    public SearchType getSelectedMode()
    {
        return modeSelector.getSelected();
    }

    @Override
    protected String getTitle()
    {
        return FrontendMessages.getMessage("choose.jvm.search.mode.label");
    }

    @Override
    protected void createComponents()
    {
        super.createComponents();
        // Creates one radio button per SearchType constant.
        modeSelector = new RadioButtonGroup<>(SearchType.values());
    }

    @Override
    protected JPanel createContentPanel()
    {
        // hidemode 3 makes invisible components take no space, so the button hidden by
        // hideUnsupportedModes leaves no gap.
        JPanel contentPanel = new JPanel(new MigLayout(
                "insets 0, wrap, hidemode 3",
                "[grow]",
                "[]2*para[][]"
        ));

        contentPanel.add(new HtmlTextPane(FrontendMessages.getText("jvm.search.options",
                "Please choose how you would like ZendeNo to search for " +
                        "installed JREs and JDKs. 'Common locations' is fast and will find " +
                        "all relevant JVMs in most cases. You can also skip the automatic " +
                        "search and configure JVMs manually in the next step.")),
                "growx"
        );

        modeSelector.addAllTo(contentPanel, "gapleft 15");
        hideUnsupportedModes(modeSelector);

        return contentPanel;
    }

    protected void hideUnsupportedModes(RadioButtonGroup<SearchType> checkbox)
    {
        // macOS hides LOCAL_HARD_DRIVES and every other system hides NONE; the remaining constants
        // stay visible everywhere.
        if (ApplicationUtil.isMacOS())
        {
            checkbox.getButton(SearchType.LOCAL_HARD_DRIVES).setVisible(false);
        }
        else
        {
            checkbox.getButton(SearchType.NONE).setVisible(false);
        }
    }
}
