/*
 * Content panel that shows telemetry node views for a TelemetryController. Its layout places only
 * the content panel, filling all space. Its view factory yields a TelemetryNodeView for both value
 * views and view panels, each tied to this panel's controller.
 */
package com.zendeno.frontend.telemetry.view2;

import com.zendeno.frontend.sections.views.MBeanView;
import com.zendeno.frontend.sections.views.panels.ContentPanelBase;
import com.zendeno.frontend.sections.views.panels.SearchPanel;
import com.zendeno.frontend.sections.views.panels.items.ValueView;
import com.zendeno.frontend.sections.views.panels.items.ViewFactory2;
import com.zendeno.frontend.d.display.ViewPanel;

import javax.swing.JPanel;

import net.miginfocom.swing.MigLayout;

public class TelemetryContainerPanel extends ContentPanelBase {
    public TelemetryContainerPanel(TelemetryController controller) {
        super(controller);
    }

    /**
     * The cast holds because the constructor hands a TelemetryController to the base class as its
     * view.
     */
    public TelemetryController getController() {
        return (TelemetryController) super.getView();
    }

    @Override
    protected void setupLayout(SearchPanel searchPanel, JPanel contentPanel) {
        // The search panel is not added, so only the content is shown, growing in both directions.
        setLayout(new MigLayout("insets 0, wrap", "[grow]", "[grow]"));
        add(contentPanel, "grow");
    }

    @Override
    protected ViewFactory2 createViewFactory() {
        return new ViewFactory2(this) {
            @Override
            protected ValueView createValueView() {
                return new TelemetryNodeView(TelemetryContainerPanel.this.getController());
            }

            @Override
            protected ViewPanel createViewPanel() {
                // Delegates to createValueView, so view panels are TelemetryNodeView instances
                // too, and each call creates a new one.
                return createValueView();
            }
        };
    }

    @Override
    public MBeanView getView() {
        return getController();
    }
}
