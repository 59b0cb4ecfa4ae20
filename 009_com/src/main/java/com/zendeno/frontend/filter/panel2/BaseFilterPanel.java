/*
 * Base editor panel for a non-null column, with an add button that commits the edit. The
 * constructor creates the button, lays it out after any controls a subclass adds, and then binds
 * it. The button must therefore exist before initLayout and bindActions run.
 */
package com.zendeno.frontend.filter.panel2;

import com.welneria.framework.gui.ActionLabels;
import com.welneria.framework.gui.CommonIcons;
import com.zendeno.frontend.result.table.Column;

import java.util.Objects;

import javax.swing.JButton;

import net.miginfocom.swing.MigLayout;

public abstract class BaseFilterPanel<T> extends FilterEditor<T> {

    public static final String ADD_BUTTON_NAME = "addButton";

    private JButton addButton;

    public BaseFilterPanel(FilterHost<T> host, Column<T> filter) {
        super(host, filter);
        createAddButton();
        initLayout();
        bindActions();
    }

    @Override
    protected Column<T> getFilter() {
        // Panels of this type require a column and fail fast with NullPointerException when it is
        // missing.
        return Objects.requireNonNull(super.getFilter());
    }

    protected void createAddButton() {
        addButton = new JButton(ActionLabels.getText("add.action"), CommonIcons.ADD);
        addButton.setName(ADD_BUTTON_NAME);
    }

    protected void initLayout() {
        setLayout(new MigLayout("insets 0, hidemode 3", "[nogrid]"));
        addExtraControls();
        add(addButton);
    }

    /**
     * Hook called from the base constructor, before subclass fields are initialised, so overrides
     * must not depend on them.
     */
    protected void addExtraControls() {
    }

    protected void bindActions() {
        addButton.addActionListener(e -> commit());
    }

}
