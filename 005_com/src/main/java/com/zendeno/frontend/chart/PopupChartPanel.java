/*
 * Filter panel whose content is a time ruler, adding a right-click menu and chart data export.
 * buildComponents creates the chart data source and the menu factory. layoutComponents refreshes
 * the ruler's scale and puts its view in the content panel. A settings change named with the
 * settings model's identifier rebuilds and refreshes the ruler. Subclasses supply the ruler, its
 * settings model and the chart data source.
 */
package com.zendeno.frontend.chart;

import com.welneria.framework.gui.ComponentHelper;
import com.welneria.framework.gui.LazySupplier;
import com.welneria.framework.gui.scroll.ZoomablePanel;
import com.welneria.framework.listener.Lazy;
import com.zendeno.frontend.settings3.AxisSettingsPanel;
import com.zendeno.frontend.menu.ActiveViewHolder;
import com.zendeno.frontend.d.display.DetailColumn;
import com.zendeno.frontend.d.display.FilterSectionPanel;
import com.zendeno.frontend.d.display.ImageFilterPanel;
import com.zendeno.frontend.d.display.ViewPanel;
import com.zendeno.settings.SettingsChangeEvent;
import com.zendeno.view.settings.TimelineViewSettings;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Point;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.io.File;
import java.io.PrintWriter;

import javax.swing.JComponent;
import javax.swing.JPanel;

public abstract class PopupChartPanel<F extends ActiveViewHolder, T extends AbstractTimeRuler> extends ImageFilterPanel {
  private Lazy<BookmarkPopupMenu> popupHolder;
  private ChartDataSource dataSource;

  public PopupChartPanel(FilterSectionPanel<F> section) {
    super(section);
  }

  public PopupChartPanel(FilterSectionPanel<F> section, DetailColumn parent) {
    super(section, parent);
  }

  @Override
  protected boolean writeExport(PrintWriter writer, File dir) {
    if (!super.writeExport(writer, dir))
      return false;

    writer.print("<p>");
    ((AbstractTimeRuler) getContent()).exportData(writer, dir);
    writer.print("</p>");

    if (dataSource != null)
      dataSource.writeExport(writer, dir);

    return true;
  }

  public ChartDataSource getDataSource() {
    return dataSource;
  }

  public MouseListener getPopupMouseListener() {
    // Each call returns a new listener; all three mouse events are routed because platforms differ
    // in which one reports the popup trigger.
    return new MouseAdapter() {
      @Override
      public void mousePressed(MouseEvent e) {
        showPopupMenu(e);
      }

      @Override
      public void mouseReleased(MouseEvent e) {
        showPopupMenu(e);
      }

      @Override
      public void mouseClicked(MouseEvent e) {
        showPopupMenu(e);
      }
    };
  }

  public MouseAdapter getPopupAdapter() {
    return null;
  }

  @Override
  public void onChanged(SettingsChangeEvent e) {
    super.onChanged(e);
    // Only changes named with the settings model's identifier rebuild the ruler; getDataKey builds
    // a fresh settings model on each call.
    if (e.getName().equals(getDataKey())) {
      AbstractTimeRuler view = (AbstractTimeRuler) getContent();
      if (view != null) {
        view.buildComponents();
        refreshView();
      }
    }
  }

  @Override
  protected String getDataKey() {
    return createDataModel().getIdentifier();
  }

  @Override
  public ViewPanel.ViewDataSource<? extends AxisSettingsPanel<F>> createDataSource() {
    return null;
  }

  protected final T getViewPanel() {
    // Delegates to createViewPanel on every call; createContent uses it to produce the panel
    // content.
    return createViewPanel();
  }

  protected abstract T createViewPanel();

  protected abstract TimelineViewSettings createDataModel();

  protected abstract ChartDataSource createChartDataSource();

  @Override
  protected void preBuild() {
    super.preBuild();
  }

  @Override
  protected boolean isDefaultVisible() {
    return true;
  }

  @Override
  protected void buildComponents() {
    super.buildComponents();
    dataSource = createChartDataSource();
    // The menu factory is handed to popupHolder, which showPopupMenu asks for the menu on each
    // popup trigger.
    popupHolder = new LazySupplier<>(this::createPopupMenu);
  }

  @Override
  protected void layoutComponents() {
    super.layoutComponents();
    ((AbstractTimeRuler) getContent()).getScaleModel().refresh();
    JPanel contentPanel = getContentPanel();
    contentPanel.setLayout(new BorderLayout());
    // getViewComponent lets subclasses wrap the view before it fills the centre; by default the
    // view itself is added.
    contentPanel.add(getViewComponent((T) getContent()), BorderLayout.CENTER);
    ComponentHelper.bindRefresh(this, panel -> panel.getContent().getZoomView().refresh());
  }

  protected JComponent getViewComponent(T view) {

    return view;
  }

  protected BookmarkPopupMenu createPopupMenu() {
    return new ChartPopupMenu(this);
  }

  protected void refreshView() {
    ((AbstractTimeRuler) getContent()).getZoomView().refresh();
  }

  private void showPopupMenu(MouseEvent e) {
    // Presses, releases and clicks that are not popup triggers are ignored; the menu opens at the
    // event point relative to the component that received it.
    if (!e.isPopupTrigger())
      return;
    int x = e.getX();
    int y = e.getY();
    popupHolder.get().show((Component) e.getSource(), x, y);
  }

  public boolean isZoomable() {
    return false;
  }

  public boolean isScrollable() {
    return false;
  }

  @Override
  public void onDeactivate() {
    super.onDeactivate();
    ((AbstractTimeRuler) getContent()).setMousePoint((Point) null);
  }

  @Override
  protected ZoomablePanel createContent() {
    return getViewPanel();
  }
}
