/*
 * Builds the class selection UI from one ClassTreePanel for classes and, when arrays are allowed,
 * a second one for arrays, shown as tabs or as a single bare tree. Hosts call loadSelection when
 * shown. It fetches fresh Statistics from the session, gives the class and array roots to the tree
 * panels, and refreshes the host's OK button. getSelection reads only the currently selected tab.
 * The ClassSelectHost interface lets tree panels enable OK and trigger confirmation.
 */
package com.zendeno.frontend.classselect;

import com.welneria.framework.gui.ActionLabels;
import com.welneria.framework.gui.TabbedPane;
import com.zendeno.core.source.classes.EntryResolver;
import com.zendeno.core.source.classes.tree.Statistics;
import com.zendeno.core.source.selection.ClassSpec;
import com.zendeno.frontend.FrontendMessages;
import com.zendeno.frontend.FrontendMessages;

import java.awt.Component;

import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTabbedPane;

import net.miginfocom.swing.MigLayout;

public class ClassSelectPanel extends JPanel {
  private static final int DEFAULT_WIDTH = 400;
  private static final int DEFAULT_HEIGHT = 400;

  private final ClassSelectHost host;
  private final EntryResolver session;
  private final boolean recursiveSelected;
  private final boolean packagesAllowed;
  private final boolean arraysAllowed;
  private final boolean recursiveAllowed;

  private ClassTreePanel classPanel;
  private ClassTreePanel arrayPanel;
  private JTabbedPane tabs;
  /**
   * Snapshot from the last loadSelection; null until the first load.
   */
  private Statistics selection;


  public ClassSelectPanel(ClassSelectHost host, EntryResolver session, boolean recursiveSelected,
                          boolean packagesAllowed, boolean arraysAllowed, boolean recursiveAllowed) {
    this.host = host;
    this.session = session;
    this.recursiveSelected = recursiveSelected;
    this.packagesAllowed = packagesAllowed;
    this.arraysAllowed = arraysAllowed;
    this.recursiveAllowed = recursiveAllowed;
    initTabs();
    initLayout();
  }

  public EntryResolver getSession() {
    return session;
  }

  public ClassSelectHost getHost() {
    return host;
  }

  public boolean isPackagesAllowed() {
    return packagesAllowed;
  }

  public boolean isArraysAllowed() {
    return arraysAllowed;
  }

  /**
   * Only the selected tab is read, so a node chosen in the other tab is ignored.
   */
  public ClassSpec getSelection() {
    return getCurrentPanel().getSelection();
  }

  public Statistics getResult() {
    return selection;
  }

  public void loadSelection() {
    selection = session.getStatistics();
    classPanel.setTreeRoot(selection.getClassRoot());
    // arrayPanel is only created when arrays are allowed, so this guard also keeps it from being
    // dereferenced as null.
    if(arraysAllowed) {
      arrayPanel.setTreeRoot(selection.getArrayRoot());
      if(recursiveAllowed) {
        // The hint is shown only when recursion is allowed but was not preselected.
        arrayPanel.setHintVisible(!recursiveSelected);
      }
    }
    getCurrentPanel().focusTree();
    // Done after the roots are set so OK reflects the restored selection.
    refreshTabs();
  }

  int getPreferredWidth() {
    return DEFAULT_WIDTH;
  }

  int getPreferredHeight() {
    return DEFAULT_HEIGHT;
  }

  String getTitle() {
    // Picks the title from the two flags; for example packages allowed without arrays gives the
    // class-or-package title.
    if(packagesAllowed && arraysAllowed) {
      return FrontendMessages.getMessage("select.class.package.or.array.title");
    } else if(packagesAllowed) {
      return ActionLabels.getString("select.class.or.package.title");
    } else if(arraysAllowed) {
      return FrontendMessages.getMessage("select.class.or.array.title");
    } else {
      return ActionLabels.getString("select.class.title");
    }
  }

  protected void initTabs() {
    // The same flag is passed as panelInsets, so tree panels get panel insets only when arrays are
    // allowed, which is when they sit inside tabs.
    boolean arrays = arraysAllowed;
    classPanel = new ClassTreePanel(this, false, arrays);

    // tabs are never removed; a single panel is re-parented directly in initLayout
    tabs = new TabbedPane() {
      // Swing's add calls the old parent's remove(Component); swallowing it keeps classPanel as
      // the tab's selected component after initLayout moves it, so getCurrentPanel still works.
      @Override
      public void remove(Component component) {}
    };
    tabs.addTab(packagesAllowed? FrontendMessages.getMessage("classes.and.packages.tab"): FrontendMessages.getMessage("classes.tab"), classPanel);
    if(arraysAllowed) {
      arrayPanel = new ClassTreePanel(this, true, arrays);
      tabs.addTab(FrontendMessages.getMessage("arrays.tab"), arrayPanel);
    }

    // Switching tabs re-evaluates OK against the newly visible tree.
    tabs.addChangeListener(e -> refreshTabs());
  }

  private void refreshTabs() {
    getCurrentPanel().updateButtons();
  }

  protected void initLayout() {
    setLayout(new MigLayout("insets 0, wrap", "[grow]"));

    // There is a single tab exactly when arrays are not allowed.
    boolean singleTab = hasSingleTab();
    if(singleTab) {
      add(new JLabel(packagesAllowed ? FrontendMessages.getMessage("available.classes.and.packages.label") : FrontendMessages.getMessage("available.classes.label")));
    }

    add(singleTab? getCurrentPanel(): tabs, "grow, push");
  }

  private ClassTreePanel getCurrentPanel() {
    // The cast holds because every tab added in initTabs is a ClassTreePanel.
    return (ClassTreePanel)tabs.getSelectedComponent();
  }

  private boolean hasSingleTab() {
    return tabs.getTabCount() == 1;
  }

  public interface ClassSelectHost {
    JButton getOkButton();
    void confirm();
  }
}
