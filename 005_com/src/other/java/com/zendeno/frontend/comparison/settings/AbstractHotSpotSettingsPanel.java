/*
 * Base dialog for hot spot comparison views. It binds an always-show-signature checkbox and an
 * only-common-hot-spots panel to the AbstractSignatureSettings a subclass returns. onShow reads
 * the signature flag and the difference options into the widgets, and shouldShow writes them back
 * and returns true. Subclasses supply the title, the differences title and a panel through
 * getContentPanel. layoutComponents places that panel first, then the description section, then
 * the difference panel.
 */
package com.zendeno.frontend.comparison.settings;

import com.welneria.framework.gui.ComponentFactory;
import com.zendeno.frontend.snapshots.ComparisonFrame;
import com.zendeno.frontend.FrontendMessages;
import com.zendeno.frontend.settings3.DifferenceDisplayPanel;
import com.zendeno.frontend.settings3.SignatureOptionsPanel;
import com.zendeno.frontend.settings3.ViewSettingsDialog;
import com.zendeno.view.settings.ViewSettings;
import com.zendeno.settings.view.AbstractSignatureSettings;

import javax.swing.JCheckBox;
import javax.swing.JPanel;

public abstract class AbstractHotSpotSettingsPanel extends ViewSettingsDialog<ComparisonFrame> {

    private JCheckBox alwaysShowSignatureCheckBox;
    private DifferenceDisplayPanel onlyCommonHotSpotsCheckBox;

    protected AbstractHotSpotSettingsPanel(ComparisonFrame primaryFrame) {
        super(primaryFrame);
        setResizableDialog(false);
        initialize();
    }

    public abstract AbstractSignatureSettings getSignatureSettings();

    protected abstract String getDifferencesTitle();

    protected abstract String getTitle();

    @Override
    protected void onShow() {
        // Each hook fetches the settings again from getSignatureSettings, so the dialog keeps no
        // copy of its own.
        AbstractSignatureSettings settings = getSignatureSettings();
        
        alwaysShowSignatureCheckBox.setSelected(settings.isAlwaysShowSignature());
        onlyCommonHotSpotsCheckBox.load(settings);
    }

    @Override
    protected boolean shouldShow() {
        AbstractSignatureSettings settings = getSignatureSettings();
        
        settings.setAlwaysShowSignature(alwaysShowSignatureCheckBox.isSelected());
        onlyCommonHotSpotsCheckBox.apply(settings);

        return true;
    }

    @Override
    protected void createComponents() {
        super.createComponents();
        alwaysShowSignatureCheckBox = new JCheckBox(FrontendMessages.getMessage("always.show.signature.checkbox"));
        onlyCommonHotSpotsCheckBox = new DifferenceDisplayPanel(getDifferencesTitle(), FrontendMessages.getMessage("only.show.common.hot.spots.checkbox"));
    }

    /**
     * This is called from layoutComponents, so an implementation may use widgets created in its
     * own createComponents override.
     */
    protected abstract JPanel getContentPanel();

    @Override
    protected void layoutComponents() {
        super.layoutComponents();
        setTitle(getTitle());

        JPanel contentPanel = createContentPanel();
        contentPanel.add(getContentPanel());
        contentPanel.add(createDescriptionPanel());
        contentPanel.add(onlyCommonHotSpotsCheckBox);
    }

    /**
     * Builds a section headed by the node description title that holds the signature checkbox.
     * SignatureOptionsPanel.SIGNATURE_DESCRIPTION is passed to ComponentFactory along with the
     * checkbox.
     */
    private JPanel createDescriptionPanel() {
        JPanel descriptionPanel = createSectionPanel(FrontendMessages.getMessage("node.description.title"));
        ComponentFactory.addCheckBox(alwaysShowSignatureCheckBox, descriptionPanel, SignatureOptionsPanel.SIGNATURE_DESCRIPTION);
        return descriptionPanel;
    }

    @Override
    public ViewSettings getSettings() {
        return getSignatureSettings();
    }

}
