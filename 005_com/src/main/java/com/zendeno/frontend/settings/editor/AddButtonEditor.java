/*
 * Base for editors that commit through an Add button: the constructor creates the components, lays
 * them out and binds listeners in that order, and the button's action calls commitValue.
 */
package com.zendeno.frontend.settings.editor;

import com.welneria.framework.gui.ActionButton;
import com.welneria.framework.gui.Messages2;
import com.zendeno.frontend.d.b.grid.ColumnBase;

import java.util.Objects;

import javax.swing.JButton;

import net.miginfocom.swing.MigLayout;

public abstract class AddButtonEditor<T> extends EditorPanel<T> {
    public static final String ADD_BUTTON_NAME = "addButton";

    private JButton addButton;

    public AddButtonEditor(EditorHost<T> host, ColumnBase<T> context) {
        super(host, context);

        // These overridable calls run before subclass constructors finish, so a subclass field set
        // in createComponents must have no initializer, or the initializer resets it once this
        // constructor returns.
        createComponents();
        buildLayout();
        bindActions();
    }

    @Override
    protected ColumnBase<T> getContext() {
        return Objects.requireNonNull(super.getContext());
    }

    protected void createComponents() {
        addButton = new JButton(Messages2.getString("add.action"), ActionButton.ADD_ICON);
        addButton.setName(ADD_BUTTON_NAME);
    }

    protected void buildLayout() {
        // Replaces the layout set by EditorPanel; hidemode 3 lets hidden components take no space
        // in the row.
        setLayout(new MigLayout("insets 0, hidemode 3", "[nogrid]"));
        addExtraComponents();
        add(addButton);
    }

    protected void addExtraComponents() {

    }

    protected void bindActions() {
        addButton.addActionListener(e -> commitValue());
    }
}
