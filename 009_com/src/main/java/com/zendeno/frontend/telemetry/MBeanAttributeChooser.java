/*
 * An MBeans view narrowed to picking one MBean and a numeric attribute for MBeanAttributeDialog,
 * with no toolbar, auto update or filter, and a numeric-attribute card panel. It reports back by
 * disabling the dialog's OK button when the tree shows no selection, and the dialog reads the pick
 * through getSelection and getSelectedMBeanName.
 */
package com.zendeno.frontend.telemetry;

import com.zendeno.frontend.sections.BaseView;
import com.zendeno.frontend.sections.mbeans.MBeansView;
import com.zendeno.frontend.k.e.mbeanview.MBeanCardPanel;
import com.zendeno.frontend.sections.mbeans.cards.attributes.AttributeCard;
import com.zendeno.frontend.objecttree.DelegatingTreePanel;
import com.zendeno.frontend.sections.shared.tree.DetailPanel;
import com.zendeno.frontend.objecttree.PaddedDelegatingTreePanel;
import com.zendeno.frontend.probeview.TelemetryMessages;

public class MBeanAttributeChooser extends MBeansView {
    private MBeanAttributeDialog dialog;

    public MBeanAttributeChooser(BaseView mbeanSource, MBeanAttributeDialog dialog) {
        super(mbeanSource, null, false);

        this.dialog = dialog;

        bindViewSource(viewSource);
    }

    public MBeanAttributeDialog getDialog() {
        return dialog;
    }

    @Override
    protected boolean hasToolBar() {
        return false;
    }

    @Override
    protected String getHeaderLabel() {
        return TelemetryMessages.getString("choose.mbean.and.numeric.attribute.label");
    }

    @Override
    protected DelegatingTreePanel createTreePanel() {
        return new PaddedDelegatingTreePanel(this) {
            @Override
            protected void showNoSelection() {
                super.showNoSelection();

                // Only disables OK; nothing in this class re-enables it.
                MBeanAttributeChooser.this.dialog.setOkEnabled(false);
            }
        };
    }

    @Override
    protected MBeanCardPanel createCardPanel() {
        return new NumericAttributeCardPanel(this);
    }

    @Override
    public boolean isAutoUpdateEnabled() {
        return false;
    }
    
    @Override
    public boolean isFilterEnabled() {
        return false;
    }

    public MBeanAttributeSelection getSelection() {
        // The selected attribute is read from the AttributeCard; MBeanAttributeDialog.okPressed
        // checks it for a numeric attribute.
        return getCardPanel().getCard(AttributeCard.class).getSelectedAttribute();
    }

    @Override
    protected DetailPanel createDetailPanel() {
        // The detail panel is a fresh NumericAttributeCardPanel from createCardPanel.
        return createCardPanel();
    }
}
