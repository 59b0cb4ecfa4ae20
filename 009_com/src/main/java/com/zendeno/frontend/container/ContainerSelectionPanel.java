/*
 * Selection dialog in which radio buttons choose between no container and a Docker container taken
 * from the inherited list. Changing the radio choice re-runs updateEnabledState, which enables the
 * list only for DOCKER and recomputes whether OK is allowed. getSelection returns null whenever
 * NONE is chosen, even if a list row is selected.
 */
package com.zendeno.frontend.container;

import com.welneria.framework.gui.RendererSupport;
import com.welneria.framework.gui.RadioButtonGroup;
import com.welneria.framework.gui.SelectionDialog;
import com.welneria.framework.gui.list.StyledListRenderer;
import com.jidesoft.swing.StyledLabelBuilder;
import com.zendeno.frontend.FrontendMessages;

import java.awt.Window;
import java.awt.event.ItemListener;

import javax.swing.JList;
import javax.swing.JPanel;

public class ContainerSelectionPanel extends SelectionDialog<Container2> implements ContainerConfigurable {
    private static final int DIALOG_WIDTH = 400;
    private static final int DIALOG_HEIGHT = 400;

    private RadioButtonGroup<ContainerType> typeSelector;

    public ContainerSelectionPanel(String title, Window parentWindow) {
        super(parentWindow, null, title, null, DIALOG_WIDTH, DIALOG_HEIGHT);
    }

    @Override
    public Container2 getSelection() {
        if (typeSelector.isSelected(ContainerType.NONE)) return null;
        else return getSelectedItem();
    }

    @Override
    public ContainerSession.Target getTarget() {
        return DockerContainerProvider.EMPTY_CONTEXT;
    }

    @Override
    protected boolean isOptional() {
        return false;
    }

    @Override
    protected void createComponents() {
        super.createComponents();

        // typeSelector is created here, so the later listener, state and header hooks depend on
        // this method having run first.
        typeSelector = new RadioButtonGroup<>(ContainerType.values());
        RendererSupport.install(getList(), new ContainerTypeRenderer());
    }

    @Override
    protected void addListeners() {
        super.addListeners();
        // Every radio change refreshes list enablement and OK-button state together.
        typeSelector.addItemListener((ItemListener) evt -> updateEnabledState());
    }

    @Override
    protected void initState() {
        super.initState();
        updateEnabledState();
    }

    private void updateEnabledState() {
        getList().setEnabled(typeSelector.isOptionSelected(ContainerType.DOCKER));
        getOkButton().setEnabled(isInputValid());
    }

    @Override
    protected String getRowConstraints() {
        // Adds two extra row constraints to the inherited layout, one for each radio button added
        // in addHeaderComponents.
        return super.getRowConstraints() + "[][]";
    }

    @Override
    protected void addHeaderComponents(JPanel panel) {
        super.addHeaderComponents(panel);
        panel.add(typeSelector.getButton(ContainerType.NONE));
        panel.add(typeSelector.getButton(ContainerType.DOCKER));
    }

    @Override
    protected boolean isInputValid() {
        // Choosing NONE is always valid. Otherwise the inherited check on the list selection
        // decides.
        return typeSelector.isSelected(ContainerType.NONE) || super.isInputValid();
    }

    @Override
    public void resetSelection() {
        typeSelector.setSelected(ContainerType.NONE);
    }

    public enum ContainerType {
        NONE(FrontendMessages.getMessage("container.type.none")),
        DOCKER(FrontendMessages.getMessage("container.type.docker"));

        private final String label;

        ContainerType(String label) {
            this.label = label;
        }

        @Override
        public String toString() {
            return label;
        }
    }

    /**
     * Casts every list value to Container2, so the list must hold only Container2 items. Style
     * ranges are cleared first so styling from a previously rendered row does not carry over.
     */
    private static class ContainerTypeRenderer extends StyledListRenderer {
        @Override
        protected void customizeStyledLabel(JList list, Object value, int index, boolean isSelected, boolean cellHasFocus) {
            clearStyleRanges();
            StyledLabelBuilder.setStyledText(this, ((Container2)value).getLabel());
        }
    }
}
