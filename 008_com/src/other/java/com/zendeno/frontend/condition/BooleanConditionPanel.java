/*
 * Lets the user pick True or False from a combo box and turns the choice into a boolean condition
 * for a given index and object list. createComponents must run before layoutComponents and
 * focusInput, since both use the chooser it builds. toQuery reads the current selection each time
 * it is called.
 */
package com.zendeno.frontend.condition;

import com.zendeno.core.comm.conditions.spec.Condition;
import com.zendeno.core.model.ObjectInfo;
import com.zendeno.frontend.condition.editor.ValueException;
import com.sylanex.widgets.EnumComboBox;

import java.util.List;

import javax.swing.JLabel;

import net.miginfocom.swing.MigLayout;

public class BooleanConditionPanel extends FilterPanelBase {
    private enum BooleanOption {
        TRUE ("True", Boolean.TRUE),
        FALSE("False", Boolean.FALSE);
        
        private String label;
        private Boolean value;

        private BooleanOption(String label, Boolean value) {
            this.label = label;
            this.value = value;
        }
        
        public Boolean getValue() {
            return value;
        }
        
        @Override
        public String toString() {
            return label;
        }
    }

    private EnumComboBox<BooleanOption> valueChooser;

    public BooleanConditionPanel(FilterChangeListener listener) {
        super(listener, true);
    }
    
    @Override
    protected void createComponents() {
        super.createComponents();
        valueChooser = new EnumComboBox<BooleanOption>(BooleanOption.values());
    }

    @Override
    protected void layoutComponents() {
        super.layoutComponents();
        // Zero insets and two columns: the fixed label first, then the chooser beside it.
        setLayout(new MigLayout("insets 0", "[][]"));
        add(new JLabel("Boolean value is "));
        add(valueChooser);
    }

    @Override
    public void applyInput() throws ValueException {
    }

    @Override
    public void focusInput() {
        valueChooser.requestFocus();
    }

    @Override
    public Condition toQuery(int index, List<ObjectInfo> stuff) {
        // This depends on a selection being present: a null from getSelected() would throw here.
        return Condition.ofBoolean(index, stuff, valueChooser.getSelected().getValue());
    }
}
