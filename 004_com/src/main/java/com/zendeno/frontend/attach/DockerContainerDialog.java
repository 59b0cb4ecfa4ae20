/*
 * Lets the user choose either no container or one Docker container from a list, using two toggle
 * buttons above the inherited selection list. The toggle group is built in initComponents and its
 * buttons are placed in addRadioButtons. Each toggle change re-runs updateEnabledState, which
 * enables the list only for the DOCKER choice and recomputes the OK button. getSelectedContainer
 * checks the toggle state first, so the list selection counts only when DOCKER is chosen.
 */
package com.zendeno.frontend.attach;

import com.welneria.framework.gui.SelectionDialog;
import com.welneria.framework.gui.ToggleGroup;
import com.welneria.framework.gui.TypedList;
import com.welneria.framework.gui.components.StyledListCellRenderer;
import com.zendeno.frontend.FrontendMessages;
import com.zendeno.frontend.docker.DockerContainer;
import com.jidesoft.swing.StyledLabelBuilder;

import java.awt.Window;
import java.awt.event.ItemListener;

import javax.swing.JList;
import javax.swing.JPanel;

/**
 * Dialog to select a Docker container
 */
public class DockerContainerDialog extends SelectionDialog<DockerContainer>
{

  /**
   * Each constant carries a localized label, which toString returns.
   */
  private enum ContainerType
  {
    NONE(FrontendMessages.getMessage("container.type.none")),
    DOCKER(FrontendMessages.getMessage("container.type.docker"));

    private String label;

    private ContainerType(String aLabel)
    {
      label = aLabel;
    }

    @Override
    public String toString()
    {
      return label;
    }
  }

  private static final int DIALOG_WIDTH = 400;
  private static final int DIALOG_HEIGHT = 400;

  private ToggleGroup<ContainerType> typeButtons;

  public DockerContainerDialog(Window aParent)
  {
    super(aParent, null, FrontendMessages.getMessage("select.remote.container.title"), null, DIALOG_WIDTH, DIALOG_HEIGHT);
  }

  public DockerContainer getSelectedContainer()
  {
    // With NONE chosen, any leftover list selection is ignored and null is returned.
    if (typeButtons.isSelected(ContainerType.NONE))
    {
      return null;
    }
    return getSelectedValue();
  }

  @Override
  protected boolean isSelectionRequired()
  {
    // Returning false lets OK proceed with no list row picked, which the NONE choice needs.
    return false;
  }

  @Override
  protected void initComponents()
  {
    super.initComponents();
    typeButtons = new ToggleGroup<>(ContainerType.values());
    TypedList.setListRenderer(getListComponent(), new ContainerRenderer());
  }

  @Override
  protected void addListeners()
  {
    super.addListeners();
    typeButtons.addItemListener((ItemListener)e -> updateEnabledState());
  }

  @Override
  protected void updateState()
  {
    super.updateState();
    updateEnabledState();
  }

  private void updateEnabledState()
  {
    getListComponent().setEnabled(typeButtons.isAvailable(ContainerType.DOCKER));
    getOkButton().setEnabled(isOkEnabled());
  }

  @Override
  protected String getRowConstraints()
  {
    return super.getRowConstraints() + "[][]";
  }

  @Override
  protected void addRadioButtons(JPanel aLeftPanel)
  {
    super.addRadioButtons(aLeftPanel);
    aLeftPanel.add(typeButtons.createButton(ContainerType.NONE));
    aLeftPanel.add(typeButtons.createButton(ContainerType.DOCKER));
  }

  @Override
  protected boolean isOkEnabled()
  {
    // NONE enables OK on its own; otherwise the inherited rule decides.
    return typeButtons.isSelected(ContainerType.NONE) || super.isOkEnabled();
  }

  public void selectNone()
  {
    typeButtons.select(ContainerType.NONE);
  }

  private static class ContainerRenderer extends StyledListCellRenderer
  {
    @Override
    protected void customizeStyledLabel(JList aList, Object aValue, int aIndex, boolean aIsSelected, boolean aCellHasFocus)
    {
      // The renderer instance is reused for every cell, so style ranges from the previous cell are
      // cleared before the label text is parsed as styled-text markup.
      clearStyleRanges();
      StyledLabelBuilder.setStyledText(this, ((DockerContainer)aValue).getLabel());
    }
  }

}
