/*
 * ObjectViewPanel variant that shows an emphasized name label above view2 and, on refresh, adds
 * view2's calculate action to the owning calculate view. The label is created in initStats because
 * the superclass constructor calls initStats and then addExtras before this class's constructor
 * body runs.
 */
package com.zendeno.frontend.table.bar;

import com.welneria.framework.gui.SwingLafUtils;
import com.welneria.framework.gui.SwingUtils;
import com.zendeno.frontend.d.display.BasePanel;
import com.zendeno.frontend.d.display.ViewPanel;
import com.zendeno.frontend.menu.ActiveViewHolder;
import com.zendeno.frontend.statistics.ui.AbstractCalculateView;

import javax.swing.JLabel;

public class SelectionPanel<F extends ActiveViewHolder> extends ObjectViewPanel<F>
{
  private JLabel label;

  /**
   * The calculate view becomes the primary view and based becomes view2.
   */
  public SelectionPanel(AbstractCalculateView<F> source, ViewPanel<F> based, String name)
  {
    super(source, based);

    setLabelText(name);
  }

  /**
   * The text goes both to the label and to view2's name.
   */
  public void setLabelText(String text)
  {
    this.label.setText(text);
    getView2().setName(text);
  }

  @Override
  public void refresh()
  {
    super.refresh();
    // Only a BasePanel has a calculate action to add to the owning view.
    ViewPanel view = getView2();
    if ((view instanceof BasePanel))
    {
      ((AbstractCalculateView) getView()).addCalculateAction(((BasePanel) view).getCalculateAction());
    }
  }

  @Override
  protected void addExtras()
  {
    // "wrap 5" ends the label's row and leaves a gap of 5 before view2.
    add(this.label, "wrap 5");
  }

  /**
   * The label must be made here, not in a field initializer, since a field initializer would run
   * after the superclass constructor had already added this label.
   */
  @Override
  protected void initStats()
  {
    super.initStats();
    // A single space gives the label a nonzero height before any name is set.
    this.label = SwingLafUtils.emphasize(new JLabel(" "));
  }
}
