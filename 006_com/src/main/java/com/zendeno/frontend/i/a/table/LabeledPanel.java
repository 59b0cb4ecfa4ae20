/*
 * Puts a bold title label above the wrapped model panel and keeps the model's name equal to that
 * title. refresh also registers the model's export panel with the controller when the model is an
 * ExportView.
 */
package com.zendeno.frontend.i.a.table;

import com.zendeno.frontend.d.b.panels.CalculableView;
import com.zendeno.frontend.export.BaseViewPanel;
import com.zendeno.frontend.export.ExportView;

import java.awt.Font;

import javax.swing.JLabel;

/**
 * table/chart panel with label
 */
public class LabeledPanel extends LayoutPanel {

    private JLabel label;


    public LabeledPanel(CalculableView controller, BaseViewPanel model, String title) {
        super(controller, model);

        // The label exists by this point because the superclass constructor runs initModels, which
        // creates it, before initLayout adds it.
        setLabelText(title);
    }

    public void setLabelText(String title) {
        label.setText(title);
        // set title in model
        getModel().setName(title);
    }

    @Override
    public void refresh() {
        super.refresh();
        // add export action for current type of model
        BaseViewPanel model = getModel();
        if (model instanceof ExportView) {
            ((CalculableView) getController()).addAction(((ExportView) model).getExportPanel());
        }
    }

    @Override
    protected void initComponents() {
        // add title
        add(label, "wrap 5");
    }

    @Override
    protected void initModels() {
        super.initModels();

        // Created here rather than in a field initializer. Field initializers run only after the
        // superclass constructor, and that constructor has already called initModels and
        // initComponents.
        label = new JLabel(" ");
        label.setFont(label.getFont().deriveFont(Font.BOLD));

    }
}
