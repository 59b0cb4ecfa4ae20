/*
 * Panel that shows a bold title label above its content view and, after each refresh, passes a
 * SelectionView content's column type to the owning card panel.
 */
package com.zendeno.frontend.filter.table;

import com.zendeno.frontend.window.BaseWindow;
import com.zendeno.frontend.window.common.BaseView;
import com.zendeno.frontend.export.SelectionView;
import com.zendeno.frontend.cardviews.ToolbarCardPanel;

import java.awt.Font;

import javax.swing.JLabel;

public class LabeledView<F extends BaseWindow> extends MenuedPanel<F> {
    /**
     * Set in createActions, which runs from the superclass constructor; because the field has no
     * initializer, that value is not overwritten afterwards.
     */
    private JLabel titleLabel;

    public LabeledView(ToolbarCardPanel<F> owner, BaseView<F> content, String title) {
        super(owner, content);
        setTitle(title);
    }

    public void setTitle(String title) {
        titleLabel.setText(title);
        // The title also becomes the content component's name.
        getContent().setName(title);
    }

    @Override
    public void refresh() {
        super.refresh();
        BaseView<F> content = getContent();
        if (content instanceof SelectionView) {
            ((ToolbarCardPanel) getOwner()).setData(((SelectionView) content).getColumnType());
        }
    }

    @Override
    protected void addExtraComponents() {
        add(titleLabel, "gap 5 5 5 5");
    }

    @Override
    protected void createActions() {
        super.createActions();
        titleLabel = new JLabel(" ");
        titleLabel.setFont(titleLabel.getFont().deriveFont(Font.BOLD));
    }
}
