/*
 * Dialog that hosts EditorComponent pages and is their PageHost. In tab mode each page's scroll
 * view becomes a tab; otherwise a single ScrollablePanel is built and pages are only recorded.
 * createButtons must run before buildLayout, which places the widgets built there. Showing sets
 * bounds, runs each page's show hooks, selects the default tab and clears the modified flag.
 * applySize proceeds only when every page validates, and cancel resets all pages first.
 */
package com.welneria.framework.gui;

import com.formdev.flatlaf.extras.components.FlatTabbedPane;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.Insets;
import java.awt.Rectangle;
import java.awt.Window;
import java.util.ArrayList;
import java.util.List;

import javax.swing.JComponent;
import javax.swing.JPanel;
import javax.swing.UIManager;

import net.miginfocom.swing.MigLayout;

public abstract class TabbedContainerPanel extends AbstractDialog implements PageHost {
  private boolean useTabs = true;
  private JPanel contentPanel;
  private FlatTabbedPane tabbedPane;
  private ScrollablePanel nonTabPanel;

  private List<EditorComponent> pages = new ArrayList<>();
  /**
   * One-shot flag: the next show keeps the current tab instead of selecting the default page.
   */
  private boolean skipInitialSelection;
  private boolean modified;
  /**
   * Matched by exact class in findPage, so subclasses of it do not count.
   */
  private Class defaultPageClass;

  protected TabbedContainerPanel(Window parent) {
    super(parent);
  }

  public void setDefaultPageClass(Class defaultPageClass) {
    this.defaultPageClass = defaultPageClass;
  }

  @Override
  public void selectPage(EditorComponent page) {
    selectTab(page);
  }

  public boolean isModified() {
    return modified;
  }

  @Override
  public void setModified(boolean modified) {
    this.modified = modified;
  }

  public boolean isUseTabs() {
    return useTabs;
  }

  public void setUseTabs(boolean useTabs) {
    this.useTabs = useTabs;
  }

  @Override
  public void setVisible(boolean visible) {
    if (visible) {
      prepareForShow();
    }
    super.setVisible(visible);
  }

  protected void setSkipInitialSelection(boolean skipInitialSelection) {
    this.skipInitialSelection = skipInitialSelection;
  }

  public void selectTab(EditorComponent page) {
    if (tabbedPane != null) {
      // Does nothing in non-tab mode.
      tabbedPane.setSelectedComponent(page.getViewComponent());
    }
  }

  @Override
  public BaseDialog getDialog() {
    return this;
  }

  protected JPanel createPanel(String title) {
    return ComponentFactory.createPanel(title);
  }


  protected JPanel createHeaderPanel(String label) {
    return ComponentFactory.createHeaderPanel(label);
  }

  public static JPanel createFooterPanel(String helpText) {
    return ComponentFactory.createFooterPanel(helpText);
  }

  @Override
  protected void createButtons() {
    super.createButtons();
    if (useTabs) {
      tabbedPane = new CustomTabbedPane() {
        @Override
        public Dimension getPreferredSize() {
          Dimension d = super.getPreferredSize();

          // Width is at least the sum of all tab header widths plus tab-area and pane insets.
          // Example: tabs of 80, 90 and 100 with insets 4+4 and 2+2 give 282.
          int count = tabbedPane.getTabCount();
          Insets tabAreaInsets = UIManager.getInsets("TabbedPane.tabAreaInsets");
          Insets insets = tabbedPane.getInsets();
          int width = tabAreaInsets.left + tabAreaInsets.right +  insets.left + insets.right;
          for (int i = 0; i < count; i++) {
            Rectangle bounds = tabbedPane.getBoundsAt(i);
            width += bounds.width;
          }
          d.width = Math.max(d.width, width);
          return d;
        }
      };
      // Add a ChangeListener to the tabbed pane to detect when the selected tab changes
      tabbedPane.addChangeListener(e -> {

        // Every page other than the new one gets onDeselected, not only the previous one, and then
        // the new page gets onSelected.
        EditorComponent current = getCurrentPage();
        pages.forEach(p -> {
          if (p != current) {
            p.onDeselected();
          }
        });

        current.onSelected();
      });

    } else {
      nonTabPanel = new ScrollablePanel(new MigLayout("insets 0, wrap", "[grow, fill]"));
   }
    contentPanel = new JPanel(new BorderLayout());
    // Zero minimum size lets the dialog shrink the content area freely.
    contentPanel.setMinimumSize(SwingUtils.ZERO_SIZE);
  }

  @Override
  protected void buildLayout() {
    super.buildLayout();


    if (useTabs) {
      contentPanel.add(tabbedPane, BorderLayout.CENTER);
    } else {
      contentPanel.add(nonTabPanel.getViewComponent(), BorderLayout.CENTER);
    }
  }

  @Override
  protected JComponent getScaledSavedBounds() {
    return contentPanel;
  }

  public JPanel getPanel() {
    return nonTabPanel;
  }
  /**
   * Retrieves the page shown in the currently selected tab.
   *
   * @return the current page.
   */
  protected EditorComponent getCurrentPage() {
    // Relies on each tab component being a ScrollPane whose view is the page, as addPage adds
    // page.getViewComponent(); tab mode only.
    ScrollPane scrollPane = (ScrollPane) tabbedPane.getSelectedComponent();
    EditorComponent page = (EditorComponent) scrollPane.getViewport().getView();
    return page;
  }

  protected void addPage(String title, EditorComponent page) {
    if (tabbedPane != null) {
      tabbedPane.addTab(title, page.getViewComponent());
    }
    // Insertion order fixes the validation order and the fallback default page.
    pages.add(page);
  }

  /**
   * Applies the dialog only if all pages are valid, calling {@link #beforeSave()} first.
   */
  @Override
  protected void applySize() {
    if (!allPagesValid()) {
      return;
    }

    beforeSave();
    super.applySize();
  }

  /**
   * Checks if all tabs in the tabbed pane are valid.
   *
   * <p>
   * If any of the tabs are not valid, it selects the first invalid tab.
   *
   * @return true if all tabs are valid, false otherwise.
   */
  boolean allPagesValid() {
    for (EditorComponent page : pages) {
      // Checking stops at the first invalid page; later pages are not asked.
      if (!page.isPageValid()) {
        if (tabbedPane != null) {
          tabbedPane.setSelectedComponent(page.getViewComponent());
        }
        return false;
      }
    }
    return true;
  }

  protected void beforeSave() {

  }

  @Override
  protected void cancel() {
    // Pages are reset before the base class cancel runs.
    resetPages();
    super.cancel();
  }

  void resetPages() {
    for (EditorComponent page : pages) {
      page.onReset();
    }
  }

  protected EditorComponent getDefaultPage() {
    EditorComponent defaultPage = findPage(defaultPageClass);
    if (defaultPage == null) {
      // Falls back to the first added page when no page has exactly defaultPageClass, including
      // when it is unset; at least one page must exist.
      defaultPage =  pages.get(0);
    }
    return defaultPage;
  }

  protected EditorComponent findPage(Class cls) {
    for (EditorComponent page : pages) {
      if (page.getClass() == cls) {
        return page;
      }
    }
    return null;
  }

  private void prepareForShow() {
    Rectangle r = computeBounds();

    setBounds(r);
    initPages();
    // Cleared after initPages, so markChanged calls made by the show hooks do not leave the dialog
    // flagged.
    setModified(false);

  }

  void initPages() {
    pages.forEach(p -> {
      p.onBeforeShow();
      p.onShow();
    });

    // Hooks run in both modes; selecting the default tab needs at least one page and tab mode.
    if (pages.size() > 0 && tabbedPane != null && !skipInitialSelection) {
      // Select the default tab page
      selectTab(getDefaultPage());
    }
    skipInitialSelection = false;
  }


}
