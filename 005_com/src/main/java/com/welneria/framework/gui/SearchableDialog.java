/*
 * Abstract selection dialog: subclasses supply the selectable component, its selection model and
 * an optional quick filter field. This class lays them out under an optional header, enables OK
 * only while something is selected, and resets selection, scroll position and bounds on each show.
 * createButtons must run before getContentComponent, because it creates the scroll pane and header
 * label that the layout adds. The constructor stores its arguments and then calls initialize2
 * unless isAutoLoad returns false.
 */
package com.welneria.framework.gui;

import com.jidesoft.grid.QuickFilterField;

import java.awt.Rectangle;
import java.awt.Window;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.util.List;

import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.ListSelectionModel;

import net.miginfocom.swing.MigLayout;

public abstract class SearchableDialog<E> extends AbstractDialog
{
  private int preferredWidth;
  private int preferredHeight;
  private List<E> items;
  private ScrollPane selectionPanel;
  private String title;
  private String label;
  private JLabel headerLabel;
  
  public SearchableDialog(Window owner, List<E> items, String windowTitle, String labelText, int w, int h)
  {
    super(owner);
    // Runs before subclass constructors finish, so overrides reached from initialize2() see
    // subclass fields before their own initializers run.
    initialize(items, windowTitle, labelText, w, h);
  }
  @Override
  protected String createTitle()
  {
    return title;
  }
  
  protected abstract JComponent getSelectableComponent();
  protected abstract QuickFilterField getFilterField();
  protected abstract ListSelectionModel getSelectionModel();
  public abstract E getSelectedItem();
  public abstract List<E> getSelectedItems();
  
  
  protected abstract boolean hasSelection();
  protected abstract String getSearchLabelText();
  protected List<E> getItems()
  {
    return items;
  }
  public void setItems(List<E> items)
  {
    this.items = items;
  }
  public void setLabelText(String text)
  {
    if (headerLabel != null)
      headerLabel.setText(text);
  }
  @Override
  public void setVisible(boolean b)
  {
    // Only hiding a visible dialog disposes it; hiding one that is already hidden falls through to
    // a plain super.setVisible(false).
    if (!b && isVisible())
    {
      super.setVisible(false);
      if (shouldDisposeOnClose())
        dispose();
    }
    else
    {
      if (b)
      {
        // Each show starts from an empty selection at the top of the component, with the OK button
        // refreshed to match.
        ListSelectionModel selectionModel = getSelectionModel();
        selectionModel.clearSelection();
        selectionModel.setSelectionMode(getSelectionMode());
        getSelectableComponent().scrollRectToVisible(new Rectangle(0,0,0,0));
        updateButtonState();
        setBounds(getDialogBounds());
      }
      super.setVisible(b);
    }
  }
  
  protected void updateButtonState()
  {
    getOkButton().setEnabled(hasSelection());
  }
  protected int getSelectionMode()
  {
    return ListSelectionModel.SINGLE_SELECTION;
  }
  protected boolean shouldDisposeOnClose()
  {
    return true;
  }
  @Override
  protected int getPreferredWidth()
  {
    return preferredWidth;
  }

  @Override
  protected int getPreferredHeight()
  {
    return preferredHeight;
  }
  protected String getTopRowConstraints()
  {
    return "";
  }
  protected String getBottomRowConstraints()
  {
    return "[]";
  }
  protected void wrapWithToolBar(JPanel containerPanel)
  {
    
  }

  private void initialize(List<E> items, String windowTitle, String labelText, int width, int height)
  {
    this.items = items;
    this.title = windowTitle;
    this.label = labelText;
    preferredWidth = width;
    preferredHeight = height;
    if (isAutoLoad())
      initialize2();
  }

  protected boolean isAutoLoad()
  {
    return true;
  }

  @Override
  protected JComponent getContentComponent()
  {
    JComponent comp = getHeaderComponent();
    boolean hasLabel = headerLabel != null || comp != null;
    // One row constraint per row: the header (only with a label or header component), the
    // subclass's top rows, the growing list, the filter row when present, then the bottom rows;
    // the defaults give "[][grow][][]".
    JPanel containerPanel = new JPanel(new MigLayout("insets 0, wrap", "[grow]", (hasLabel ? "[]" : "") + getTopRowConstraints() + "[grow]" + (hasFilter() ? "[]" : "") + getBottomRowConstraints()));

    if (headerLabel != null)
      containerPanel.add(headerLabel, "split, aligny center");
    if (comp != null)
      containerPanel.add(comp, "gapleft push");
    addHeaderComponents(containerPanel);
    
    // Without a header the list is already the first row, so it needs no newline.
    containerPanel.add(selectionPanel, (hasLabel ? "newline, " : "") + "grow");

    JLabel txt = new JLabel(getSearchLabelText());
    txt.setEnabled(false);
    containerPanel.add(txt);
    if (hasFilter())
    {
      containerPanel.add(new JLabel(Messages.getString("filter.label") + " "), "split, sgx label");
      containerPanel.add(getFilterField(), "growx, wrap");
    }
    wrapWithToolBar(containerPanel);
    return containerPanel;
  }
  protected void addHeaderComponents(JPanel contentComponent)
  {
    
  }
  @Override
  protected void createButtons()
  {
    super.createButtons();
    selectionPanel = new ScrollPane(getSelectableComponent());
    // OK starts disabled; the selection listener added in addListeners enables it once something
    // is picked.
    getOkButton().setEnabled(false);
    if (label != null)
      headerLabel = new JLabel(label);
    // Stored items are pushed through setItems only now, after the selectable component exists, so
    // overrides can fill it.
    if (items != null)
      setItems(items);
  }
  
  @Override
  protected void addListeners()
  {
    super.addListeners();
    getSelectionModel().addListSelectionListener(e->
    {
      updateButtonState();
    });
    getSelectableComponent().addMouseListener(new MouseAdapter()
    {
      @Override
      public void mouseClicked(MouseEvent e)
      {
        // A double click acts only when something is selected, and subclasses can turn it off
        // through isDoubleClickEnabled.
        if (isDoubleClickEnabled() && e.getClickCount() == 2)
        {
          if (hasSelection())
            applySize();
        }
      }
    });
    addWindowListener(new WindowAdapter()
    {
      @Override
      public void windowOpened(WindowEvent e)
      {
        // On opening, focus goes to the filter's text field when there is a filter, otherwise to
        // the selectable component itself.
        if (hasFilter())
          getFilterField().getTextField().requestFocus();
        else
          getSelectableComponent().requestFocus();
      }
    });
  }
  protected boolean isDoubleClickEnabled()
  {
    return true;
  }
  protected JComponent getHeaderComponent()
  {
    return null;
  }
  protected boolean hasFilter()
  {
    return true;
  }

}
