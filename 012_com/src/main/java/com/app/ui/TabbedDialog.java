/*
 * Holds ValidatingPanel pages either as tabs in a JTabbedPane or, with useTabs off, in one plain
 * panel. Every page added with addTab is tracked for validation, refresh on show, look-and-feel
 * relayout and close. Showing the dialog centres it, calls onCreated on each page and selects the
 * default page. Cancelling first requires every page to be valid. When the dialog sits inside a
 * PagedDialog, tabSwitcher links back so that adding a page can bring this dialog's card forward.
 */
package com.app.ui;

import java.awt.BorderLayout;
import java.awt.event.ComponentAdapter;
import java.awt.event.ComponentEvent;
import java.util.ArrayList;
import java.util.List;

import javax.swing.BoxLayout;
import javax.swing.JComponent;
import javax.swing.JPanel;
import javax.swing.JTabbedPane;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

public abstract class TabbedDialog extends OkCancelDialog
{
   private boolean useTabs;
   private PagedDialog tabSwitcher;

   private JPanel contentPanel;
   private JTabbedPane tabPane;
   private JPanel plainPanel;

   private List<ValidatingPanel> pages;
   private boolean suppressSelect;
   private boolean pending;
   private String initialPageName;

   public TabbedDialog(CascadeFrame parent)
   {
      super(parent);
      // Tabs are on by default. setUseTabs must be called before createButtons, which uses the
      // flag to build either the tab pane or the plain panel.
      useTabs = true;
      pages = new ArrayList<ValidatingPanel>();
   }

   public TabbedDialog(BaseDialog parent)
   {
      super(parent);
      useTabs = true;
      pages = new ArrayList<ValidatingPanel>();
   }

   public void setInitialPageName(String initialPageName)
   {
      this.initialPageName = initialPageName;
   }

   public PagedDialog getTabSwitcher()
   {
      return tabSwitcher;
   }

   public void setTabSwitcher(PagedDialog tabSwitcher)
   {
      this.tabSwitcher = tabSwitcher;
   }

   public void addPage(ValidatingPanel panel)
   {
      if (tabSwitcher != null)
      {
         // Brings this dialog's card forward in the owning PagedDialog, then selects the panel's
         // tab. Without tabs, selectPage does nothing.
         tabSwitcher.onPageShown(this);
      }
      selectPage(panel);
   }

   public boolean isPending()
   {
      return pending;
   }

   public void setPending(boolean pending)
   {
      this.pending = pending;
   }
   
   @Override
   protected void onLookAndFeelChanged()
   {
      for (ValidatingPanel panel : pages)
      {
         panel.revalidateLayout();
      }
   }

   public boolean isUseTabs()
   {
      return useTabs;
   }

   public void setUseTabs(boolean useTabs)
   {
      this.useTabs = useTabs;
   }

   @Override
   public void setVisible(boolean visible)
   {
      if (visible)
      {
         prepareShow();
      }
      super.setVisible(visible);
   }
   
   protected void setSuppressSelect(boolean value)
   {
      suppressSelect = value;
   }

   public void selectPage(JPanel page)
   {
      if (tabPane != null)
      {
         tabPane.setSelectedComponent(page);
      }
   }

   public JPanel createBoxPanel(String title)
   {
      return createBoxPanel(title, BoxLayout.Y_AXIS);
   }

   public JPanel createBoxPanel(String title, int axis)
   {
      JPanel panel = LookAndFeelUtils.createTitledPanel(title);
      panel.setLayout(new BoxLayout(panel, axis));
      return panel;
   }

   @Override
   protected void buildDialog()
   {
      super.buildDialog();
      if (useTabs)
      {
         // tabPane exists only if useTabs was true when createButtons ran.
         LookAndFeelUtils.makeTabsTransparent(tabPane);
      }
   }
   
   @Override
   protected void createButtons()
   {
      super.createButtons();
      if (useTabs)
      {
         tabPane = new JTabbedPane();
         tabPane.addChangeListener(new ChangeListener()
         {
            public void stateChanged(ChangeEvent e)
            {
               // On each tab change, every other page gets afterShow and then the newly selected
               // page gets beforeShow. The cast requires every tab component to be a
               // ValidatingPanel.
               ValidatingPanel current = (ValidatingPanel) getSelectedPage();
               for (ValidatingPanel panel : pages)
               {
                  if (panel != current)
                  {
                     panel.afterShow();
                  }
               }
               current.beforeShow();
            }
         });
      }
      else
      {
         plainPanel = new JPanel();
      }
      contentPanel = new JPanel(new BorderLayout());
   }

   protected void layoutDialog()
   {
      super.layoutDialog();
      if (useTabs)
      {
         contentPanel.add(tabPane, BorderLayout.CENTER);
      }
      else
      {
         contentPanel.add(plainPanel, BorderLayout.CENTER);
      }
      if (useTabs)
      {
         tabPane.requestFocus();
      }
   }

   @Override
   protected JComponent createContentComponent()
   {
      return contentPanel;
   }
   
   protected void addListeners()
   {
      super.addListeners();
      if (useTabs)
      {
         addComponentListener(new ComponentAdapter()
         {
            @Override
            public void componentShown(ComponentEvent e)
            {
               tabPane.requestFocus();
            }
         });
      }
   }

   protected JPanel getContentPanel()
   {
      return contentPanel;
   }

   public JPanel getPlainPanel()
   {
      return plainPanel;
   }

   /**
    * Usable only with tabs; otherwise tabPane is null.
    */
   protected JPanel getSelectedPage()
   {
      return (JPanel) tabPane.getSelectedComponent();
   }

   protected void addTab(String title, ValidatingPanel component)
   {
      if (tabPane != null)
      {
         tabPane.addTab(title, component);
      }
      // The panel is recorded even without tabs, so validation and lifecycle calls still reach it;
      // this method does not add it to the plain panel.
      pages.add(component);
   }
   
   protected void validateBase()
   {
      // skips the page validation done in onCancel()
      super.onCancel();
   }

   protected void onCancel()
   {
      // The dialog stays open on the first invalid page, whose tab allPagesValid has selected.
      if (!allPagesValid()) return;
      onValidate();
      super.onCancel();
   }

   /**
    * Package-private; PagedDialog calls it for each loaded dialog.
    */
   boolean allPagesValid()
   {
      for (ValidatingPanel page : pages)
      {
         if (!page.isInputValid())
         {
            if (tabPane != null)
            {
               tabPane.setSelectedComponent(page);
            }
            return false;
         }
      }
      return true;
   }

   protected void onValidate()
   {
   }

   protected void onOk()
   {
      disposePages();
      super.onOk();
   }

   protected JPanel getDefaultPage()
   {
      // findPage returns null here, so unless a subclass overrides it, the first page is always
      // chosen; pages must not be empty.
      ValidatingPanel page = findPage(initialPageName);
      if (page == null)
      {
         page = pages.get(0);
      }
      return page;
   }

   protected ValidatingPanel findPage(String pageName)
   {
      return null;
   }

   private void prepareShow()
   {
      setBounds(getCenteredBounds());
      updatePages();
      // Each showing starts with pending cleared.
      setPending(false);
   }

   void updatePages()
   {
      for (ValidatingPanel panel : pages)
      {
         panel.onCreated();
      }
      // select the default page, unless selection is suppressed
      if (pages.size() > 0 && tabPane != null && !suppressSelect)
      {
         ValidatingPanel page = (ValidatingPanel) getDefaultPage();
         selectPage(page);
      }
      // Suppression lasts for one update only. For example, setSuppressSelect(true) followed by a
      // showing keeps the current tab once, and the next showing selects the default page again.
      suppressSelect = false;
   }

   void disposePages()
   {
      for (ValidatingPanel panel : pages)
      {
         // Called from onOk here and from PagedDialog.onOk for each loaded dialog.
         panel.onClose();
      }
   }
}
