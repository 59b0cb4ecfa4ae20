/*
 * Dialog that lets the user pick either no container or one container from a list, with each row
 * drawn from the entry's styled label. A NONE/DOCKER selection group is built in createComponents
 * and wired in addListeners, and it drives updateEnabledState. The list is enabled only while
 * DOCKER is active, and OK is enabled when NONE is selected or the base list selection is valid.
 * getSelectedContainer returns null for NONE whatever list row is highlighted.
 */
package com.zendeno.frontend.kubernetes;

import com.welneria.framework.gui.ListSelectionDialog;
import com.welneria.framework.gui.ListUtil;
import com.welneria.framework.gui.SelectionGroup;
import com.welneria.framework.gui.renderer.StyledItemRenderer;
import com.jidesoft.swing.StyledLabelBuilder;
import com.zendeno.frontend.FrontendMessages;

import java.awt.Window;
import java.awt.event.ItemListener;

import javax.swing.JList;
import javax.swing.JPanel;

public class ContainerSelectionPanel extends ListSelectionDialog<ContainerIdentity> implements ContainerPicker {

    private static final int DEFAULT_WIDTH = 400;
    private static final int DEFAULT_HEIGHT = 400;

    /**
     * Created in createComponents; addListeners, initializeState and the other overrides
     * dereference it, so they rely on the base dialog calling createComponents first.
     */
    private SelectionGroup<ContainerType> typeSelector;

    public ContainerSelectionPanel(String title, Window owner) {
        super(owner, null, title, null, DEFAULT_WIDTH, DEFAULT_HEIGHT);
    }

    @Override
    public ContainerIdentity getSelectedContainer() {
        if (typeSelector.isSelected(ContainerType.NONE)) return null;
        return getSelectedItem();
    }

    @Override
    public ContainerAgentLauncher.CommandTarget getCommandTarget() {
        // The same shared Docker query constant is returned whatever was picked.
        return DockerContainerSource.ANY_CONTAINER_QUERY;
    }

    @Override
    protected boolean isMultipleSelection() {
        return false;
    }

    @Override
    protected void createComponents() {
        super.createComponents();

        typeSelector = new SelectionGroup<>(ContainerType.values());
        ListUtil.setRenderer(getList(), new ContainerLabelRenderer());
    }

    @Override
    protected void addListeners() {
        super.addListeners();

        typeSelector.addItemListener((ItemListener) ev -> updateEnabledState());
    }

    @Override
    protected void initializeState() {
        super.initializeState();
        // Runs after the base state is set so the list and OK button start consistent with the
        // initial type selection.
        updateEnabledState();
    }

    private void updateEnabledState() {
        getList().setEnabled(typeSelector.isActive(ContainerType.DOCKER));
        getOkButton().setEnabled(isSelectionValid());
    }

    @Override
    protected String getRowConstraints() {
        // Two extra rows hold the NONE and DOCKER buttons added in addOptionComponents.
        return super.getRowConstraints() + "[][]";
    }

    @Override
    protected void addOptionComponents(JPanel resultPanel) {
        super.addOptionComponents(resultPanel);

        resultPanel.add(typeSelector.getButton(ContainerType.NONE));
        resultPanel.add(typeSelector.getButton(ContainerType.DOCKER));
    }

    @Override
    protected boolean isSelectionValid() {
        return typeSelector.isSelected(ContainerType.NONE) || super.isSelectionValid();
    }

    @Override
    public void resetSelection() {
        // Only the type changes; a highlighted list row is kept but getSelectedContainer returns
        // null while NONE is selected.
        typeSelector.setSelected(ContainerType.NONE);
    }

    private static class ContainerLabelRenderer extends StyledItemRenderer {

        @Override
        protected void customizeStyledLabel(JList target, Object value, int cellIndex, boolean isSelected, boolean cellHasFocus) {
            // Renderers are reused across cells, so style ranges from the previously painted row
            // are cleared before this row's markup is applied.
            clearStyleRanges();
            StyledLabelBuilder.setStyledText(this, ((ContainerIdentity) value).toStyledLabel());
        }

    }

    public enum ContainerType {

        NONE(FrontendMessages.getMessage("container.type.none")),
        DOCKER(FrontendMessages.getMessage("container.type.docker")),

        ;

        private final String label;

        ContainerType(String label) {
            this.label = label;
        }

        @Override
        public String toString() {
            return label;
        }
    }

}
