/*
 * Shared base for allocation views. It turns export options (class, package, liveness,
 * aggregation) into selections on the AllocationController and keeps the garbage-collector button,
 * the liveness mode button and the aggregation selector in step with session state. Subclasses
 * implement requestData, which this class calls on update, activation, a matching settings event
 * and the resetGC property change. The class filter and liveness mode live here and are read back
 * when subclasses build requests. The fields menuItem and toolButton are null until
 * addToolbarButtons and addMenuItems have run, and setLivenessMode uses both of them.
 */
package com.zendeno.frontend.memory.allocation;

import com.common.ui.treetable.TreeTableClient;
import com.zendeno.core.comm.ResponseEvent;
import com.zendeno.core.comm.ResponseListener;
import com.zendeno.core.comm.message.AggregationSettings;
import com.zendeno.core.comm.message.ClassFilter;
import com.zendeno.core.comm.message.LivenessType;
import com.zendeno.core.comm.messages.AllocationHotspotsMessage;
import com.zendeno.core.comm.messages.EntryListMessage;
import com.zendeno.core.comm.calltree.BaseNode;
import com.zendeno.core.comm.calltree.ClassNode;
import com.zendeno.core.comm.calltree.MethodNode;
import com.zendeno.core.model.CallTreeNode;
import com.zendeno.core.model.ClassInfo;
import com.zendeno.core.model.HeapItem;
import com.zendeno.core.model.HeapItemType;
import com.zendeno.frontend.SessionController;
import com.zendeno.frontend.classpath.NamedEvent;
import com.zendeno.frontend.settings.PercentageSettings;
import com.zendeno.frontend.view.ExportRequest;
import com.zendeno.frontend.view.MemoryView;
import com.zendeno.frontend.view.Refreshable;
import com.zendeno.frontend.view.SectionView;
import com.zendeno.frontend.detail.MenuEntry;
import com.zendeno.frontend.detail.NameHolder;
import com.zendeno.frontend.detail.ViewFilterPanel;
import com.zendeno.frontend.ui.components.ExportContext;
import com.zendeno.frontend.ui.components.ImportContext;
import com.zendeno.frontend.detail.tree.BaseCellRenderer;
import com.zendeno.frontend.detail.tree.ThreadGroupEntry;
import com.zendeno.frontend.detail.tree.ThreadSelection;
import com.zendeno.frontend.aggregation.AggregationContext;
import com.zendeno.frontend.aggregation.DifferenceSource;
import com.zendeno.frontend.view.memory.actions.ExportAction;
import com.zendeno.frontend.view.memory.actions.ModeButton;

import java.awt.GridBagConstraints;
import java.beans.PropertyChangeEvent;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;

import javax.swing.AbstractButton;
import javax.swing.JComponent;
import javax.swing.JMenuItem;
import javax.swing.JPanel;
import javax.swing.JTree;
import javax.swing.tree.DefaultMutableTreeNode;

import net.sf.retrotranslator.runtime.java.lang._Integer;

public abstract class AbstractAllocationView extends TreeViewBase
  implements ResponseListener, AggregationContext, TreeTableClient, Refreshable
{
  /**
   * These keys match the option names registered in addOptions, which applyOptions reads as string
   * literals.
   */
  private static final String PACKAGE_KEY = "package";
  private static final String CLASS_KEY = "class";
  private AllocationController owner;
  private ExportAction gcButton;
  private ModeButton modeButton;
  private JMenuItem menuItem;
  private AbstractButton toolButton;
  private AggregationSelector aggregationSelector;
  private ViewFilterPanel aggregationPanel;
  /**
   * The current class filter; null means nothing is selected, and getSelectedObjects then returns
   * null.
   */
  private ClassFilter filter;
  /**
   * DEFAULT hides the liveness menu item, tool button and header field; applyOptions and
   * setLivenessMode replace it.
   */
  private LivenessType livenessMode = LivenessType.DEFAULT;

  public AbstractAllocationView(MemoryView paramMemoryView, AllocationController paramController)
  {
    super(paramMemoryView, SectionView.DEFAULT_STATE_RULES);
    this.owner = paramController;

    paramMemoryView.getProfilingSession().getSessionController().addViewListener(this);
  }

  /**
   * The class and package options exclude each other, and applyOptions rejects a request that sets
   * both.
   */
  protected void addOptions(List<NameHolder> paramList)
  {
    super.addOptions(paramList);
    paramList.add(new NameHolder("class", "[fully qualified class name]", "Specifies the class for which the allocation data should be calculated. If empty, allocations of all classes will be shown. Cannot be used together with the package option."));

    paramList.add(new NameHolder("package", "[fully qualified package name]", "Specifies the package for which the allocation data should be calculated. If empty, allocations of all packages will be shown. Cannot be used together with the class option."));

    paramList.add(livenessOption);
  }

  /**
   * Steps run in a fixed order and the first failure returns false: superclass options,
   * aggregation, liveness, the class/package conflict check, then the selection. The liveness
   * lookup comes before the conflict check, so a bad liveness name is reported even when both
   * class and package are set. The controller is flushed only after every step has succeeded.
   */
  public boolean applyOptions(Properties paramProperties, ExportRequest.ExportFormat paramExportFormat)
  {
    if (!super.applyOptions(paramProperties, paramExportFormat)) {
      return false;
    }
    String str1 = paramProperties.getProperty("aggregation", null);
    if (!this.aggregationSelector.selectAggregation(str1)) {
      return false;
    }
    String str2 = paramProperties.getProperty("class", "");
    String str3 = paramProperties.getProperty("package", "");

    String str4 = paramProperties.getProperty("liveness", null);
    // A null result from forName ends the apply with false.
    this.livenessMode = LivenessType.forName(str4);
    if (this.livenessMode == null) {
      System.err.println("Cound not find liveness mode with name \"" + str4 + "\"");
      return false;
    }

    if ((str2.length() > 0) && (str3.length() > 0))
    {
      System.err.println("The options \"class\" and \"package\" cannot be used together.");
      return false;
    }

    AllocationDetailPanel localDetailPanel = ((MemoryView)getViewComponent()).getDetailPanel();
    AllocationController localController = getOwner();

    if (str2.length() > 0) {
      HeapItem[] arrayOfHeapItem2;
      // A MethodNode match expands into one INSTANCE_OF_CLASS heap item per ClassInfo it returns,
      // and a ClassNode contributes its own info. Any other result, including no match, fails.
      BaseNode localBaseNode = localDetailPanel.getClassTree().findNode(str2);
      if ((localBaseNode instanceof MethodNode)) {
        ClassInfo[] arrayOfClassInfo = ((MethodNode)localBaseNode).getMethods();
        arrayOfHeapItem2 = new HeapItem[arrayOfClassInfo.length];

        for (int i = 0; i < arrayOfClassInfo.length; i++)
          arrayOfHeapItem2[i] = new HeapItem(HeapItemType.INSTANCE_OF_CLASS, arrayOfClassInfo[i].getId());
      }
      else if ((localBaseNode instanceof ClassNode)) {
        arrayOfHeapItem2 = new HeapItem[] { ((ClassNode)localBaseNode).getInfo() };
      } else {
        System.err.println("Could not find class with name \"" + str2 + "\"");
        return false;
      }

      if (!localController.selectClasses(arrayOfHeapItem2, this.livenessMode))
        return false;
    }
    else if (str3.length() > 0) {
      if (!localController.selectPackage(str3, this.livenessMode))
        return false;
    }
    else {
      // With neither class nor package given, the old selection is cleared and the liveness mode
      // is handed straight to the detail panel, because selectAll takes no liveness argument.
      localDetailPanel.clearSelection();
      localDetailPanel.applyLiveness(this.livenessMode);
      if (!localController.selectAll())
        return false;
    }
    getSession().getSessionController().flush();
    return true;
  }

  /**
   * Data is refreshed only while the session is active and the owning controller is displayed;
   * otherwise nothing happens.
   */
  public void update()
  {
    if ((getSession().getSessionController().isActive()) && 
      (getOwner().isDisplayed()))
      requestData(false, false, false);
  }

  /**
   * Only an event whose name equals the settings name of the current selection model triggers a
   * renderer update. Data is re-requested only if the session is also active.
   */
  public synchronized void onSessionChanged(NamedEvent paramNamedEvent)
  {
    PercentageSettings localCumulativeSettings = getSelectionModel();
    if ((localCumulativeSettings != null) && (paramNamedEvent.getName().equals(localCumulativeSettings.getSettingsName()))) {
      updateRenderers();
      if (getSession().getSessionController().isActive())
        requestData(false, false, false);
    }
  }

  public synchronized void responseReceived(ResponseEvent paramResponseEvent)
  {
    // Either response type refreshes the memory view's panels and clears the owner's busy flag.
    // The superclass still receives every response afterwards.
    if (((paramResponseEvent.getResponse() instanceof EntryListMessage)) || ((paramResponseEvent.getResponse() instanceof AllocationHotspotsMessage)))
    {
      ((MemoryView)getViewComponent()).refreshPanels();
      this.owner.setBusy(false);
    }

    super.responseReceived(paramResponseEvent);
  }

  public void updateTreeState(boolean paramBoolean, JTree paramJTree) {
    super.updateTreeState(paramBoolean, paramJTree);

    SessionController localSessionController = getSession().getSessionController();
    // The garbage-collector button is enabled only for an enabled tree in an active, non-snapshot
    // session.
    this.gcButton.setEnabled((paramBoolean) && (localSessionController.isActive()) && (!localSessionController.isSnapshotMode()));
  }

  public void onActivate()
  {
    super.onActivate();
    // A displayed view in an active session clears its old content before asking for new data.
    if ((this.owner.isDisplayed()) && 
      (getSession().getSessionController().isActive())) {
      clearView();
      requestData(false, false, false);
    }
  }

  public void addFilterPair(String paramString1, String paramString2) {
    this.aggregationSelector.setFilterPair(paramString1, paramString2);
  }

  public void setLivenessMode(LivenessType paramLivenessType) {
    // Whether the mode really changed is captured before the field is overwritten, so
    // onFilterChanged fires only on a real change.
    boolean bool = paramLivenessType != this.livenessMode;
    this.livenessMode = paramLivenessType;

    // Any mode other than DEFAULT shows the liveness controls in the menu, the toolbar and the
    // header renderer.
    boolean visible = this.livenessMode != LivenessType.DEFAULT;

    this.menuItem.setVisible(visible);
    this.toolButton.setVisible(visible);
    ((AllocationStatusRenderer)getHeader()).setLivenessVisible(visible);

    if (bool)
      onFilterChanged();
  }

  public synchronized void updateTree(CallTreeNode paramCallTreeNode)
  {
    super.updateTree(paramCallTreeNode);
  }

  public AllocationController getOwner() {
    return this.owner;
  }

  public abstract boolean hasTreeView();

  public ExportAction getGcButton()
  {
    return this.gcButton; } 
  public ModeButton getModeButton() { return this.modeButton; } 
  public ClassFilter getFilter() { return this.filter; } 
  protected LivenessType getLivenessMode() { return this.livenessMode; } 

  public void setFilter(ClassFilter paramClassFilter) {
    this.filter = paramClassFilter;
  }

  public AggregationSettings getAggregationLevel() {
    return this.aggregationSelector.getSettings();
  }

  /**
   * If the filter has explicit classes, those are returned. If it has a pattern, the heap items
   * collected from its source tree are returned, or null when none are found. The result is also
   * null with no filter, or with a filter that has neither classes nor a pattern.
   */
  public HeapItem[] getSelectedObjects()
  {
    if (this.filter == null)
      return null;
    HeapItem[] arrayOfHeapItem;
    if (this.filter.hasClasses())
    {
      arrayOfHeapItem = this.filter.getClasses();
    }
    else {
      if (this.filter.hasPattern()) {
        ArrayList localArrayList = new ArrayList();
        collectSelected(localArrayList, this.filter.getSource());
        if (localArrayList.size() == 0)
          return null;

        arrayOfHeapItem = (HeapItem[])localArrayList.toArray(new HeapItem[localArrayList.size()]);
      }
      else {
        return null;
      }
    }

    return arrayOfHeapItem;
  }

  public boolean isExpandable() {
    return true;
  }

  public AllocationNode getTreeFilter() {
    return null;
  }

  public AllocationNode getTableFilter() {
    return null;
  }

  public boolean isGroupable() {
    return false;
  }

  public boolean isSnapshotOnly() {
    return false;
  }

  public void propertyChange(PropertyChangeEvent paramPropertyChangeEvent)
  {
    // A resetGC change from the mode button re-requests data with the first two flags set; any
    // other property goes to the superclass.
    if (paramPropertyChangeEvent.getPropertyName().equals("resetGC"))
      requestData(true, true, false);
    else
      super.propertyChange(paramPropertyChangeEvent);
  }

  /**
   * Stopping takes the aggregation selector out of its running state and disables the controls
   * through setActive(false).
   */
  public void onStop()
  {
    super.onStop();
    this.aggregationSelector.setRunning(false);
    setActive(false);
  }

  public void onStart()
  {
    super.onStart();
    this.aggregationSelector.setRunning(true);
  }

  /**
   * A reset drops the class filter and applies an empty thread selection.
   */
  public void onReset()
  {
    super.onReset();
    this.filter = null;
    applyFilter(new ThreadSelection(ThreadGroupEntry.NONE));
  }

  /**
   * The mode button stays disabled in snapshot mode. This method only ever switches the
   * garbage-collector button off; updateTreeState is where it is enabled.
   */
  public void setActive(boolean paramBoolean) {
    boolean bool = getSession().getSessionController().isSnapshotMode();
    this.modeButton.setEnabled((!bool) && (paramBoolean));
    if (!paramBoolean)
      this.gcButton.setEnabled(false);
    this.aggregationSelector.setEnabled(paramBoolean);
  }

  public abstract void requestData(boolean paramBoolean1, boolean paramBoolean2, boolean paramBoolean3);

  /**
   * Hook called by setLivenessMode when the mode actually changes; it does nothing in this class.
   */
  protected void onFilterChanged()
  {
  }

  protected void createViews()
  {
    // The mode button reports its resetGC property to this view's propertyChange.
    this.gcButton = new ExportAction(this);
    this.modeButton = new ModeButton();
    this.modeButton.addPropertyChangeListener(this);

    super.createViews();
  }

  protected void createComponents()
  {
    super.createComponents();

    this.aggregationSelector = new AggregationSelector(this, this);
    this.aggregationPanel = new ViewFilterPanel(getSession(), getTopPanel(), true);
  }

  public int getInitialDepth()
  {
    return 1;
  }

  public int getMaxDepth() {
    return 3;
  }

  /**
   * Adds nothing in this class; subclasses place their own controls in the grid.
   */
  public void addComponent(JComponent paramJComponent, GridBagConstraints paramGridBagConstraints)
  {
  }

  protected void createToolbar()
  {
    super.createToolbar();

    JPanel localJPanel = getTopPanel();
    localJPanel.add(this.aggregationSelector, "North");
    localJPanel.add(this.aggregationPanel, "South");
  }

  protected void addToolbarButtons(ImportContext paramImportContext)
  {
    super.addToolbarButtons(paramImportContext);

    paramImportContext.addActionLast(this.gcButton, ImportContext.GROUP_FIRST);
    // The returned menu item is kept so that setLivenessMode can show or hide it. It starts
    // visible only when the liveness mode is not DEFAULT.
    this.menuItem = paramImportContext.addActionLast(this.modeButton, ImportContext.GROUP_LOW);

    boolean bool = this.livenessMode != LivenessType.DEFAULT;
    this.menuItem.setVisible(bool);
    // The spacer goes into the group directly after GROUP_LOW, whose number is its integer value
    // plus one.
    paramImportContext.addSpacerLast(_Integer.valueOf(ImportContext.GROUP_LOW.intValue() + 1));

    // A view that is also a DifferenceSource gets its difference and stats actions, plus a spacer,
    // in the middle group.
    if ((this instanceof DifferenceSource)) {
      DifferenceSource localDifferenceSource = (DifferenceSource)this;
      paramImportContext.addActionLast(localDifferenceSource.getDifferencePanel(), ImportContext.GROUP_MID);
      paramImportContext.addActionLast(localDifferenceSource.getStatsPanel(), ImportContext.GROUP_MID);
      paramImportContext.addSpacerLast(ImportContext.GROUP_MID);
    }
  }

  protected void addMenuItems(ExportContext paramExportContext)
  {
    super.addMenuItems(paramExportContext);

    paramExportContext.addButton(this.gcButton, ExportContext.GROUP_CENTER);
    // Like the menu item, the tool button is stored for setLivenessMode and starts hidden while
    // the mode is DEFAULT.
    this.toolButton = paramExportContext.addButton(this.modeButton, ExportContext.GROUP_CENTER);
    this.toolButton.setVisible(this.livenessMode != LivenessType.DEFAULT);

    if ((this instanceof DifferenceSource))
      paramExportContext.addButton(((DifferenceSource)this).getDifferencePanel(), ExportContext.GROUP_CENTER);
  }

  protected BaseCellRenderer createStatusModel()
  {
    return new AllocationStatusRenderer(this);
  }

  /**
   * The summary adds the liveness display name, the selector's current selection text and the
   * aggregation label after the superclass entries.
   */
  protected void addSummaryItems(List<MenuEntry> paramList)
  {
    super.addSummaryItems(paramList);
    paramList.add(new MenuEntry("Garbage collector mode", this.livenessMode.getDisplayName()));
    paramList.add(new MenuEntry("Allocations of", this.aggregationSelector.getSelectionText()));
    paramList.add(new MenuEntry("Aggregation level", this.aggregationSelector.getSettings().getLabel(), null));
  }

  protected abstract String getTitleSuffix();

  /**
   * Walks the tree depth-first. MethodNode children expand into one INSTANCE_OF_CLASS item per
   * ClassInfo, ClassNode children add their own info, and any other child is searched recursively.
   * Every child must be a BaseNode or the cast fails.
   */
  private void collectSelected(ArrayList<HeapItem> paramArrayList, DefaultMutableTreeNode paramDefaultMutableTreeNode)
  {
    int i = paramDefaultMutableTreeNode.getChildCount();
    for (int j = 0; j < i; j++) {
      BaseNode localBaseNode = (BaseNode)paramDefaultMutableTreeNode.getChildAt(j);
      if ((localBaseNode instanceof MethodNode)) {
        ClassInfo[] arrayOfClassInfo = ((MethodNode)localBaseNode).getMethods();
        for (ClassInfo localClassInfo : arrayOfClassInfo)
          paramArrayList.add(new HeapItem(HeapItemType.INSTANCE_OF_CLASS, localClassInfo.getId()));
      }
      else if ((localBaseNode instanceof ClassNode)) {
        paramArrayList.add(((ClassNode)localBaseNode).getInfo());
      } else {
        collectSelected(paramArrayList, localBaseNode);
      }
    }
  }
}
