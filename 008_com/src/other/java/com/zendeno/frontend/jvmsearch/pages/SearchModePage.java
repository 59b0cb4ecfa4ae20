/*
 * Wizard page where the user picks a SearchMode from radio buttons built from every enum value;
 * getSelectedMode returns the choice. configureModes hides one option depending on the platform.
 */
package com.zendeno.frontend.jvmsearch.pages;

import com.sylanex.widgets.EnumRadioGroup;
import com.welneria.framework.gui.MultiLineLabel;
import com.toolkit.core.util.Flags;
import com.zendeno.frontend.jvmsearch.JvmSearchWizard;
import com.zendeno.frontend.jvmsearch.SearchMode;

import javax.swing.JPanel;

import net.miginfocom.swing.MigLayout;

public class SearchModePage extends WizardPage {
    private static final String PAGE_ID = SearchModePage.class.getName();
    private EnumRadioGroup<SearchMode> modeSelector;

    public SearchModePage(JvmSearchWizard dialog) {
        super(dialog, PAGE_ID);
        initPage();
    }

    /**
     * Valid only after initComponents has created the radio group.
     */
    public SearchMode getSelectedMode() {
        return modeSelector.getSelectedValue();
    }

    @Override
    protected String getTitle() {
        return "Choose JVM search mode";
    }

    @Override
    protected void initComponents() {
        super.initComponents();
        
        modeSelector = new EnumRadioGroup<SearchMode>(SearchMode.values());
    }

    @Override
    protected JPanel createContentPanel() {
        JPanel panel = new JPanel(new MigLayout("insets 0, wrap",
                "[grow]",
                "[]2*para[][]"));

        panel.add(new MultiLineLabel("Please choose how you would like ZendeNo to search for installed JREs and JDKs. 'Common locations' is fast and will find all relevant JVMs in most cases. You can also skip the automatic search and configure JVMs manually in the next step."), "growx");

        modeSelector.addTo(panel, "gapleft 15");
        configureModes(modeSelector);

        return panel;
    }

    /**
     * On macOS, where JvmSearcher's COMMON_LOCATIONS already walks the search roots,
     * LOCAL_HARD_DRIVES is hidden. On other platforms NONE is hidden. Subclasses can override this
     * to show a different set.
     */
    protected void configureModes(EnumRadioGroup<SearchMode> modeSelector) {
        if (Flags.isMacOs())
            modeSelector.getButton(SearchMode.LOCAL_HARD_DRIVES).setVisible(false);
        else
            modeSelector.getButton(SearchMode.NONE).setVisible(false);
    }
}
