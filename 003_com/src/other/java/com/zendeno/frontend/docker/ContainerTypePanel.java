/*
 * Lets the user choose between no container and a Docker container, using two radio buttons placed
 * in the header above the container list. Choosing NONE disables the list, makes the panel
 * acceptable and makes getSelection return null. Choosing DOCKER enables the list and leaves
 * acceptance to the inherited check. Searches always use ContainerDefaults.DEFAULT_OPTIONS,
 * whatever is chosen.
 */
package com.zendeno.frontend.docker;

import com.welneria.framework.gui.EnumRadioGroup;
import com.welneria.framework.gui.ListSelectionPanel;
import com.welneria.framework.gui.RendererSupport;
import com.welneria.framework.gui.list.StyledListRenderer;
import com.jidesoft.swing.StyledLabelBuilder;

import java.awt.Window;
import java.awt.event.ItemListener;

import javax.swing.JList;
import javax.swing.JPanel;

/**
 * Container selection panel that lets the user choose between no container and a
 * Docker container.
 */
public class ContainerTypePanel extends ListSelectionPanel<Container> implements RemoteSelectionView {
    public enum ContainerType {
        NONE(com.zendeno.frontend.Messages.get("container.type.none")),
        DOCKER(com.zendeno.frontend.Messages.get("container.type.docker"));

        private final String label;

        ContainerType(String label) {
            this.label = label;
        }

        @Override
        public String toString() {
            return label;
        }
    }

    private static final int WIDTH = 400;
    private static final int HEIGHT = 400;

    private EnumRadioGroup<ContainerType> typeSelector;

    public ContainerTypePanel(String title, Window frame) {
        super(frame, null, title, null, WIDTH, HEIGHT);
    }

    @Override
    public Container getSelection() {
        // With NONE selected, any item still highlighted in the list is ignored.
        if (typeSelector.isSelected(ContainerType.NONE)) {
            return null;
        }
        return getSelectedItem();
    }

    @Override
    public ContainerSearch.ContainerOptions getConnectionParams() {
        return ContainerDefaults.DEFAULT_OPTIONS;
    }

    @Override
    protected boolean isSortable() {
        return false;
    }

    @Override
    protected void createComponents() {
        super.createComponents();
        typeSelector = new EnumRadioGroup<>(ContainerType.values());
        RendererSupport.install(getList(), new ContainerTypeRenderer());
    }

    @Override
    protected void addListeners() {
        super.addListeners();
        // Every radio change re-evaluates the list and OK button state.
        typeSelector.addItemListener((ItemListener) e -> updateButtons());
    }

    @Override
    protected void initState() {
        super.initState();
        // Runs once at startup so the list and OK button match the initial radio selection before
        // any change event arrives.
        updateButtons();
    }

    private void updateButtons() {
        // The list is usable only while DOCKER is current, and the OK button follows isAcceptable.
        getList().setEnabled(typeSelector.isCurrent(ContainerType.DOCKER));
        getOkButton().setEnabled(isAcceptable());
    }

    @Override
    protected String getLayoutConstraints() {
        return super.getLayoutConstraints() + "[][]";
    }

    @Override
    protected void addHeaderComponents(JPanel panel) {
        super.addHeaderComponents(panel);
        panel.add(typeSelector.getButton(ContainerType.NONE));
        panel.add(typeSelector.getButton(ContainerType.DOCKER));
    }

    @Override
    protected boolean isAcceptable() {
        // NONE is acceptable without any list item; otherwise the inherited check decides.
        return typeSelector.isSelected(ContainerType.NONE) || super.isAcceptable();
    }

    @Override
    public void reset() {
        typeSelector.setSelected(ContainerType.NONE);
    }

    private static class ContainerTypeRenderer extends StyledListRenderer {
        @Override
        protected void customizeStyledLabel(JList list, Object value, int index, boolean isSelected, boolean cellHasFocus) {
            clearStyleRanges();
            // The display name goes through the styled-text builder without escaping.
            StyledLabelBuilder.setStyledText(this, ((Container) value).getDisplayName());
        }
    }
}
