/*
 * Flame graph panel bound to one provider; it creates the renderer, the detail popup and the node
 * actions, and reads colorization rules from global settings. Focusing a node forwards its
 * root-first location path to the provider as a filter. The popup menu adds source and bytecode
 * actions only for suitable nodes, and colorize actions for every node. New rules take palette
 * colors from a counter that steps back over unused colors at the end of the sequence.
 */
package com.zendeno.frontend.flamegraph;

import com.welneria.framework.gui.flamegraph.ColorizationRule;
import com.welneria.framework.gui.flamegraph.FlameGraphCanvas;
import com.welneria.framework.gui.flamegraph.FlameGraphPanelBase;
import com.welneria.framework.gui.flamegraph.FlameGraphPopup;
import com.welneria.framework.gui.flamegraph.FlameView;
import com.welneria.framework.gui.flamegraph.FocusState;
import com.welneria.framework.gui.flamegraph.Hit;
import com.welneria.framework.gui.menutoolbar.MenuBuilder;
import com.welneria.framework.gui.menutoolbar.ToolBarBuilder;
import com.welneria.framework.gui.quicksearch.FindAction;
import com.welneria.framework.listener.FilterOptions;
import com.zendeno.core.calltree.request.AggregationLevel;
import com.zendeno.core.model.ClassInfo;
import com.zendeno.core.model.ObjectLocation;
import com.zendeno.core.profile.LineColors;
import com.zendeno.frontend.FrontendApplication;
import com.zendeno.frontend.FrontendContext;
import com.zendeno.frontend.views.common.flamegraph.actions.ClassColorizeAction;
import com.zendeno.frontend.views.common.flamegraph.actions.PackageColorizeMenu;
import com.zendeno.frontend.views.common.flamegraph.actions.ShowBytecodeAction;
import com.zendeno.frontend.views.common.flamegraph.actions.ShowSourceAction;
import com.zendeno.config.ConfigManager;

import java.awt.Color;
import java.util.Collections;
import java.util.List;

public class FlameGraphView extends FlameGraphPanelBase<StackNode> {
  /**
   * Shared by every rule created through addEntry, so those rules match names that start with the
   * given text.
   */
  private static final FilterOptions nameFilter = new FilterOptions().setMatchMode(FilterOptions.MatchMode.STARTS_WITH);

  private FlameGraphView2 provider;
  private FindAction toolbar;
  private ShowSourceAction eventsBar;
  private ShowBytecodeAction eventsBarExtra;
  private PackageColorizeMenu graphPanel;
  private ClassColorizeAction legend;
  /**
   * Next palette index to hand out; starts at 1, is raised by nextColor and is lowered by
   * releaseColor and by nextColor's step-back loop.
   */
  private int colorIndex = 1;

  public FlameGraphView(FlameGraphView2 provider) {
    this.provider = provider;
  }

  @Override
  public List<ColorizationRule> getColorizationRules() {
    // addEntry inserts new rules directly into the list returned here.
    return ConfigManager.getInstance().getGlobalSettings().getFlameGraphColorizationRules();
  }

  @Override
  public void saveColorizationRules() {
    // Saves the whole configuration asynchronously, not just the colorization rules.
    ConfigManager.getInstance().saveAsync();
  }

  @Override
  public FlameGraphCanvas<StackNode> createPanel() {
    return new FlameGraphRenderer(this);
  }

  public FlameGraphRenderer getRenderer() {
    return (FlameGraphRenderer) super.getPanel();
  }

  public FlameGraphView2 getProvider() {
    return provider;
  }

  public FindAction getToolbar() {
    return toolbar;
  }

  public PackageColorizeMenu getGraphPanel() {
    return graphPanel;
  }

  public ClassColorizeAction getLegend() {
    return legend;
  }

  protected FlameGraphDetailView createDetailView() {
    return new FlameGraphDetailView(this);
  }

  @Override
  protected void focusChanged(FocusState<StackNode> state, boolean refresh) {
    super.focusChanged(state, refresh);
    List<ObjectLocation> ids;
    // getPath lists locations leaf first, so reversing gives root-first order. With no focused
    // node, an empty list is passed instead.
    if (state.node != null) {
      ids = state.node.getPath();
      Collections.reverse(ids);
    } else {
      ids = Collections.emptyList();
    }
    getProvider().applyNodeFilter(ids);
  }

  @Override
  protected void initComponents() {
    super.initComponents();
    toolbar = new FindAction(this);
    eventsBar = new ShowSourceAction(this);
    eventsBarExtra = new ShowBytecodeAction(this);
    graphPanel = new PackageColorizeMenu(this);
    legend = new ClassColorizeAction(this);
  }

  @Override
  protected void populatePopupMenu(MenuBuilder builder, Hit<StackNode> hit) {
    super.populatePopupMenu(builder, hit);
    ClassInfo classInfo = hit.node.getNodeInfo();
    // Source and bytecode entries need class info with a class file and an aggregation level other
    // than PACKAGE.
    if (classInfo != null && classInfo.hasClassFile() && provider.getAggregationLevel() != AggregationLevel.PACKAGE) {
      // setHit is called before each add so that the action works on the node under the click.
      eventsBar.setHit(hit);
      builder.addAction(eventsBar, MenuBuilder.PRIORITY_MEDIUM+10);
      eventsBarExtra.setHit(hit);
      builder.addAction(eventsBarExtra, MenuBuilder.PRIORITY_MEDIUM+10);
      builder.addSpacer(MenuBuilder.PRIORITY_MEDIUM+10);
    }

    graphPanel.setHit(hit);
    builder.addAction(graphPanel.getMenuAction(), MenuBuilder.PRIORITY_HIGH-10);
    legend.setHit(hit);
    builder.addAction(legend, MenuBuilder.PRIORITY_HIGH-10);
    builder.addSpacer(MenuBuilder.PRIORITY_HIGH-10);
  }

  public void populateToolBar(ToolBarBuilder toolBar) {
    toolBar.addPlainButton(getMainAction(), ToolBarBuilder.PRIORITY_MEDIUM);
  }

  public void addEntry(String text) {
    // The new rule goes to index 0 with the next palette color, and rulesChanged is then called.
    ColorizationRule rule = new ColorizationRule(text, nameFilter, nextColor());
    getColorizationRules().add(0, rule);
    rulesChanged();
  }

  public void openGraphWindow(StackNode hotspot) {
    FrontendContext frontend = (FrontendContext) provider.getContext();
    FrontendApplication.getInstance().showSource(frontend, hotspot.getNodeInfo(), hotspot.findNode(),
        frontend.getSessionConf(), frontend.getSnapshotView());
  }

  public void openGraphTab(StackNode hotspot) {
    FrontendContext frontend = (FrontendContext) provider.getContext();
    FrontendApplication.getInstance().showBytecode(frontend, hotspot.getNodeInfo(), hotspot.findNode(),
        frontend.getSessionConf(), frontend.getSnapshotView());
  }

  @Override
  protected Color nextColor() {
    // step back over trailing colors that are no longer used by any rule
    while (colorIndex > 1 && !isColorUsed(LineColors.getPaletteColor(colorIndex - 1)))
      colorIndex--;
    // Example: with index 4 and only palette color 1 in use, colors 3 and 2 are unused, so the
    // index falls to 2. Color 2 is returned and the index becomes 3.
    return LineColors.getPaletteColor(colorIndex++);
  }

  private boolean isColorUsed(Color previous) {
    return getColorizationRules().stream().anyMatch(rule -> rule.getColor().equals(previous));
  }

  @Override
  protected void releaseColor() {
    // Undoes one nextColor step; nextColor's loop only steps back while the index is above 1.
    colorIndex--;
  }

  @Override
  public FlameGraphCanvas getPanel() {
    return getRenderer();
  }

  @Override
  protected FlameGraphPopup<StackNode> createPopup() {
    return createDetailView();
  }

  @Override
  public FlameView getCurrentView() {
    return getRenderer();
  }

  @Override
  public FlameView createView() {
    return createPanel();
  }
}
