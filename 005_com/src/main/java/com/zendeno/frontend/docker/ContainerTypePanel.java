/*
 * Chooser dialog for picking either no container or a Docker container from a list. A radio group
 * built from ContainerType sits below the list, and each change of its selection calls refresh.
 * refresh enables the list according to the DOCKER entry and recomputes the OK button. Choosing
 * NONE makes getSelected return null and enables OK without any list selection.
 */
package com.zendeno.frontend.docker;

import com.welneria.framework.gui.ChooserPanel;
import com.welneria.framework.gui.EnumRadioButtonGroup;
import com.welneria.framework.gui.TypedList;
import com.welneria.framework.gui.quicksearch.StyledListCellRenderer;
import com.jidesoft.swing.StyledLabelBuilder;
import com.zendeno.frontend.FrontendMessages;

import java.awt.Window;
import java.awt.event.ItemListener;

import javax.swing.JList;
import javax.swing.JPanel;

public class ContainerTypePanel extends ChooserPanel<ContainerEntry> implements ContainerSource {
    private static final int WIDTH = 400;
    private static final int HEIGHT = 400;

    /**
     * Created in initComponents, so getSelected, reset, isOkEnabled and refresh depend on that
     * having run first.
     */
    private EnumRadioButtonGroup<ContainerType> typeSelector;

    public ContainerTypePanel(String title, Window ownerWindow) {
        super(ownerWindow, null, title, null, WIDTH, HEIGHT);
    }

    @Override
    public ContainerEntry getSelected() {
        // NONE takes precedence, so an item still highlighted in the list is ignored.
        if (typeSelector.isSelected(ContainerType.NONE)) {
            return null;
        }
        return getSelectedItem();
    }

    @Override
    public ContainerConnection.TargetSpec getQuery() {
        // This panel always supplies the fixed no-container arguments, whatever is selected.
        return DockerConnection.NO_CONTAINER_ARGS;
    }

    @Override
    protected boolean isFilterEnabled() {
        return false;
    }

    @Override
    protected void initComponents() {
        super.initComponents();

        typeSelector = new EnumRadioButtonGroup<ContainerType>(ContainerType.values());
        TypedList.setCellRendererOf(getList(), new ContainerTypeRenderer());
    }

    @Override
    protected void addListeners() {
        super.addListeners();

        typeSelector.addItemListener((ItemListener)e -> refresh());
    }

    @Override
    protected void buildLayout() {
        super.buildLayout();
        // Runs after the superclass layout so the initial list and OK states match the initial
        // radio selection.
        refresh();
    }

    private void refresh() {
        getList().setEnabled(typeSelector.isEnabledFor(ContainerType.DOCKER));
        getOkButton().setEnabled(isOkEnabled());
    }

    @Override
    protected String getLayoutConstraints() {
        // Two extra rows are appended to the superclass constraints, one for each radio button
        // added in addContent.
        return super.getLayoutConstraints() + "[][]";
    }

    @Override
    protected void addContent(JPanel contentPanel) {
        super.addContent(contentPanel);
        contentPanel.add(typeSelector.getButton(ContainerType.NONE));
        contentPanel.add(typeSelector.getButton(ContainerType.DOCKER));
    }

    @Override
    protected boolean isOkEnabled() {
        // With NONE selected, OK is enabled even when no list item is chosen; otherwise the
        // superclass rule decides.
        return typeSelector.isSelected(ContainerType.NONE) || super.isOkEnabled();
    }

    @Override
    public void reset() {
        // Only the radio selection is reset; the list selection is left as it was.
        typeSelector.setSelected(ContainerType.NONE);
    }

    private static class ContainerTypeRenderer extends StyledListCellRenderer {
        @Override
        protected void customizeStyledLabel(JList list, Object value, int index, boolean isSelected, boolean cellHasFocus) {
            clearStyleRanges();

            // Each value is cast to ContainerEntry, so the list must hold only ContainerEntry
            // objects.
            StyledLabelBuilder.setStyledText(this, ((ContainerEntry)value).getStyledLabel());
        }
    }

    /**
     * toString returns the localized label looked up once when the enum loads.
     */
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
}
