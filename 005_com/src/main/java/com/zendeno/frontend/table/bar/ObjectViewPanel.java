/*
 * Panel that wraps a primary statistics view and a second view, view2, and shows only view2 with
 * optional extras above it. Its toolbar, footer and action bar combine the primary view's models
 * with view2's. The constructor calls initStats and then layoutPanel, so subclass overrides of
 * these run before the subclass's own constructor body.
 */
package com.zendeno.frontend.table.bar;

import com.welneria.framework.gui.menutoolbar.ButtonSource;
import com.welneria.framework.gui.menutoolbar.CombinedButtonSource;
import com.welneria.framework.gui.menutoolbar.CombinedMenuItemSource;
import com.welneria.framework.gui.menutoolbar.MenuItemSource;
import com.zendeno.frontend.d.display.ViewPanel;
import com.zendeno.frontend.menu.ActiveViewHolder;
import com.zendeno.frontend.statistics.ui.StatisticsPanel;

import javax.swing.JComponent;

import net.miginfocom.swing.MigLayout;

public abstract class ObjectViewPanel<F extends ActiveViewHolder> extends StatisticsPanel<F>
{
  private ViewPanel<F> view2;
  private CombinedMenuItemSource countStats;
  private CombinedMenuItemSource sizeStats;
  private CombinedButtonSource totalStats;

  protected ObjectViewPanel(ViewPanel<F> based, ViewPanel<F> aView2)
  {
    super(based);

    this.view2 = aView2;
    initStats();
    layoutPanel();
  }

  /**
   * The second source is set again on each call, so the combined menu picks up view2's current top
   * panel model.
   */
  @Override
  public MenuItemSource getToolBar()
  {
    this.countStats.setSecondSource(this.view2.getTopPanelModel());
    return this.countStats;
  }

  @Override
  public MenuItemSource getFooterBar()
  {
    this.sizeStats.setSecondSource(this.view2.getBottomPanelModel());
    return this.sizeStats;
  }

  @Override
  public ButtonSource getActionBar()
  {
    this.totalStats.setSecondSource(this.view2.getLayoutModel());
    return this.totalStats;
  }

  protected ViewPanel<F> getView2()
  {
    return this.view2;
  }

  /**
   * Must run before layoutPanel and before any bar getter, because those getters read the combined
   * sources built here.
   */
  protected void initStats()
  {
    this.countStats = new CombinedMenuItemSource(getView().getTopPanelModel(), this.view2.getTopPanelModel());
    this.sizeStats = new CombinedMenuItemSource(getView().getBottomPanelModel(), this.view2.getBottomPanelModel());
    this.totalStats = new CombinedButtonSource(getView().getLayoutModel(), this.view2.getLayoutModel());
  }

  protected void layoutPanel()
  {
    // The layout has one growing column with wrapping, so the extras stack above view2, which
    // fills the rest of the panel.
    setLayout(new MigLayout("insets 0, wrap", "[grow]", "[]0"));

    addExtras();

    add(this.view2, "grow, push");
  }

  protected void addExtras()
  {
  }

  /**
   * The panel reports view2's component, not its own, as its component.
   */
  @Override
  public JComponent getComponent()
  {
    return this.view2.getComponent();
  }
}
