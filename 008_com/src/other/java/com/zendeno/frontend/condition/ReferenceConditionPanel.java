/*
 * Condition panel with three radio choices about a reference: it is not null, it is null, or the
 * result of toString() passes a text test. The first two map straight to a ReferenceCheck and
 * yield a reference condition. The third hands input checking and query building to the text
 * filter base class. attachTo adapts the panel to the session: it sets a hint when the agent uses
 * JVMPI or a snapshot is loading, and enables the toString choice only for a live JVMTI session.
 */
package com.zendeno.frontend.condition;

import com.zendeno.core.comm.AgentInterface;
import com.zendeno.core.comm.conditions.ReferenceCheck;
import com.zendeno.core.comm.conditions.spec.Condition;
import com.zendeno.core.model.ObjectInfo;
import com.zendeno.frontend.SessionController;
import com.zendeno.frontend.condition.editor.ValueException;
import com.sylanex.widgets.EnumRadioGroup;
import com.sylanex.widgets.ScreenUtils;

import java.util.List;

import javax.swing.JComponent;
import javax.swing.JLabel;

import net.miginfocom.swing.MigLayout;

public class ReferenceConditionPanel extends TextFilterBase {
    private enum ReferenceOption {
        NON_NULL("The reference is not null",                    ReferenceCheck.NON_NULL_REFERENCE),
        NULL    ("The reference is null",                        ReferenceCheck.NULL_REFERENCE),
        /**
         * The check is null because toQuery never reads it for this choice; the base class builds
         * that query instead.
         */
        TO_STRING("The result of the toString() method satisfies the condition:", null);
        
        private String label;
        private ReferenceCheck reference;

        private ReferenceOption(String label, ReferenceCheck referenceCheck) {
            this.label = label;
            this.reference = referenceCheck;
        }
        
        public ReferenceCheck getReferenceKey() {
            return reference;
        }
        
        @Override
        public String toString() {
            return label;
        }
    }
    
    private EnumRadioGroup<ReferenceOption> valueChooser;
    private JLabel hintLabel;
    
    public ReferenceConditionPanel(FilterChangeListener listener) {
        super(listener);
    }
    
    @Override
    public boolean isQueryValid() {
        return false;
    }

    @Override
    public void attachTo(SessionController controller) {
        // True only for a live session whose agent is not JVMPI; a loading snapshot counts as not
        // live.
        boolean hasJvmti = controller.getJvmtiVersion() != AgentInterface.JVMPI && !controller.isLoadingSnapshot();
        if (hasJvmti && valueChooser.getSelected() == ReferenceOption.TO_STRING)
            valueChooser.setSelected(ReferenceOption.NON_NULL);
        
        // The JVMPI hint takes precedence when the agent is JVMPI and a snapshot is also loading;
        // otherwise the hint is cleared.
        if (controller.getJvmtiVersion() == AgentInterface.JVMPI)
            hintLabel.setText("[Needs JVMTI (Java 1.5+)]");
        else if (controller.isLoadingSnapshot())
            hintLabel.setText("[Needs a live session]");
        else
            hintLabel.setText("");
        
        valueChooser.getButton(ReferenceOption.TO_STRING).setEnabled(hasJvmti);
    }

    @Override
    protected void createComponents() {
        super.createComponents();
        valueChooser = new EnumRadioGroup<ReferenceOption>(ReferenceOption.values());
        hintLabel = new JLabel();
    }
    
    @Override
    protected void layoutComponents() {
        // This replaces the base layout: with wrap each radio gets its own row, and the fourth row
        // is left for the text controls that layoutRow adds.
        setLayout(new MigLayout("insets 0, wrap", getColumnConstraints(), "[][][][]"));
        add(valueChooser.getComponent(ReferenceOption.NON_NULL),  "spanx");
        add(valueChooser.getComponent(ReferenceOption.NULL),      "spanx");
        // split puts the hint label in the same cell as the toString radio, and its wrap ends that
        // row.
        add(valueChooser.getComponent(ReferenceOption.TO_STRING), "spanx, split");
        add(hintLabel,                                            "gapleft unrel, wrap");
        layoutRow();
    }

    @Override
    public void applyInput() throws ValueException {
        // Only the toString choice has text input; for the null and non-null choices there is
        // nothing to validate.
        if (valueChooser.getSelected() == ReferenceOption.TO_STRING)
            super.applyInput();
    }

    @Override
    protected String getLabelSuffix() {
        // Indents the base class's label by the unrelated gap.
        return "gapleft " + ScreenUtils.UNRELATED_GAP;
    }
    
    @Override
    protected void addComponent(JComponent component, String constraints) {
        // Each component the base class adds goes through ScreenUtils.wrap, paired with the
        // toString radio's component, before being placed with the given constraints.
        add(ScreenUtils.wrap(component, valueChooser.getComponent(ReferenceOption.TO_STRING)), constraints);
    }

    @Override
    public Condition toQuery(int index, List<ObjectInfo> stuff) {
        ReferenceOption option = valueChooser.getSelected();
        switch (option) {
        case NON_NULL:
        case NULL:
            return Condition.ofReference(index, stuff, option.getReferenceKey());
        case TO_STRING:
            return super.toQuery(index, stuff);
        // Cannot be reached with the three current choices; a new constant without a case ends
        // here with its label as the message.
        default:
            throw new RuntimeException(option.toString());
        }
    }
}
