/*
 * Shows a vertical bar of toggle buttons on the left and a CardLayout on the right, with one card
 * per Page, each holding a TabbedDialog's content. A Page creates its TabbedDialog lazily. The
 * first time a page is shown, a loading card appears while a single background thread creates the
 * dialog. The Swing thread then adds the content as a card and shows it only if that page is still
 * current. Subclasses register pages in createPages(). On each showing, loaded pages are refreshed
 * and the requested page is picked. onCancel validates every loaded page before closing.
 */
package com.app.ui;

import edu.emory.mathcs.backport.java.util.concurrent.ExecutorService;
import edu.emory.mathcs.backport.java.util.concurrent.Executors;
import edu.emory.mathcs.backport.java.util.concurrent.ThreadFactory;

import java.awt.CardLayout;
import java.awt.event.ActionListener;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import javax.swing.BorderFactory;
import javax.swing.Icon;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JToggleButton;
import javax.swing.SwingConstants;
import javax.swing.SwingUtilities;
import javax.swing.border.Border;

import net.miginfocom.swing.MigLayout;

public abstract class PagedDialog<T extends TabbedDialog> extends OkCancelDialog implements ActionListener
{
   private static final String LOADING_CARD = "$loading$";
   private static final Border EMPTY_BORDER = BorderFactory.createEmptyBorder(5, 0, 0, 0);

   private NavigableButtonBar toggleBar;
   private JPanel cardPanel;
   private JPanel loadingPanel;
   private CardLayout cardLayout;
   private List<Page<T>> pages;
   private Page<T> currentPage;
   private String requestedPage;
   private String subPageName;
   private ExecutorService executor;
   /**
    * Set while showPage selects a toggle button itself, so the item listener does not call
    * showPage a second time for that change.
    */
   private boolean ignoreItemEvents;

   public PagedDialog(CascadeFrame parent)
   {
      super(parent);
   }

   public PagedDialog(BaseDialog parent)
   {
      super(parent);
   }

   @Override
   protected void buildDialog()
   {
      // The list is created and filled before the base build runs, so hooks it calls, such as
      // createButtons(), see every page.
      pages = new ArrayList<Page<T>>();
      createPages();
      super.buildDialog();
   }

   public void setRequestedPage(String requestedPage)
   {
      this.requestedPage = requestedPage;
   }

   public void setSubPageName(String subPageName)
   {
      this.subPageName = subPageName;
   }

   protected abstract void createPages();

   protected void addPage(Page<T> page)
   {
      pages.add(page);
   }

   @Override
   public void setVisible(boolean visible)
   {
      if (visible)
      {
         // Runs before the base shows the window, so the chosen card is already in place when it
         // appears.
         prepareShow();
      }
      super.setVisible(visible);
   }

   @Override
   protected void createButtons()
   {
      super.createButtons();

      // A single thread creates pages one at a time, in request order. NORM_PRIORITY + 2 gives 7
      // on the 1 to 10 scale, favouring this loading over threads at normal priority.
      executor = Executors.newSingleThreadExecutor(
         new ThreadFactory()
         {
            public Thread newThread(Runnable r)
            {
               Thread thread = new Thread(r);
               thread.setPriority(Thread.NORM_PRIORITY + 2);
               return thread;
            }
         });

      toggleBar = new NavigableButtonBar(SwingConstants.VERTICAL);
      for (Page<T> page : pages)
      {
         toggleBar.add(createToggleButton(page));
      }

      cardLayout = new CardLayout();
      cardPanel = new JPanel(cardLayout);
      cardPanel.setBorder(BorderFactory.createEmptyBorder(0, 3, 0, 3));

      loadingPanel = createLoadingPanel();
      // The loading card is added first, so the card layout shows it until a page card is
      // explicitly shown.
      cardPanel.add(loadingPanel, LOADING_CARD);
   }

   private JPanel createLoadingPanel()
   {
      JPanel panel = new JPanel(new MigLayout("fill"));

      JLabel label = new JLabel("Loading ...");
      panel.add(label, "align 50% 50%");

      return panel;
   }

   @Override
   protected void addListeners()
   {
      super.addListeners();

      addWindowListener(new WindowAdapter()
      {
         @Override
         public void windowOpened(WindowEvent e)
         {
            // First showing: if prepareShow chose no page, the first page is shown. This needs at
            // least one page.
            if (currentPage == null)
            {
               showPage(pages.get(0));
            }
         }
      });
   }

   @Override
   protected JComponent createContentComponent()
   {
      JPanel panel = new JPanel(new MigLayout("insets 5", "[][fill, grow]", "[fill, grow]"));
      panel.add(toggleBar);
      panel.add(cardPanel);
      return panel;
   }

   private JToggleButton createToggleButton(final Page<T> page)
   {
      final JToggleButton button = new JToggleButton(page.getDescription(), page.getIcon());
      button.addItemListener(
         new ItemListener()
         {
            public void itemStateChanged(ItemEvent e)
            {
               // Only a selection starts a switch. The deselect event of the previously selected
               // button is ignored, and events caused by showPage itself are masked by
               // ignoreItemEvents.
               if (!ignoreItemEvents && e.getStateChange() == ItemEvent.SELECTED)
               {
                  showPage(page);
               }
            }
         });
      page.setToggleButton(button);
      return button;
   }

   /**
    * Called from a TabbedDialog. It switches to the created page that wraps that dialog, and does
    * nothing when no created page does.
    */
   public void onPageShown(TabbedDialog panel)
   {
      for (Page<T> page : pages)
      {
         if (page.isPageCreated() && page.getPage() == panel)
         {
            showPage(page);
            break;
         }
      }
   }

   private void showPage(final Page<T> page)
   {
      JToggleButton button = page.getToggleButton();
      if (!button.isSelected())
      {
         ignoreItemEvents = true;
         try
         {
            button.setSelected(true);
         }
         finally
         {
            ignoreItemEvents = false;
         }
      }
      // Set before the asynchronous load so the later callback can tell whether another page was
      // chosen in the meantime.
      currentPage = page;
      final String pageName = page.getName();
      if (!page.isPageCreated())
      {
         cardLayout.show(cardPanel, LOADING_CARD);
         executor.submit(
            new Runnable()
            {
               public void run()
               {
                  try
                  {
                     // Runs off the Swing thread. getPage() creates the dialog here, applies the
                     // pending sub page and initialises it. On an exception the trace is printed
                     // and the loading card stays.
                     final T tab = page.getPage();
                     SwingUtilities.invokeLater(
                        new Runnable()
                        {
                           public void run()
                           {
                              JComponent component = tab.getContentComponent();
                              component.setBorder(null);
                              // Without tabs, the default page sits directly in the card and gets
                              // a 5-pixel top border instead.
                              if (!tab.isUseTabs())
                              {
                                 tab.getDefaultPage().setBorder(EMPTY_BORDER);
                              }
                              cardPanel.add(component, pageName);
                              // If another page was chosen while this one loaded, the card is
                              // added but not shown, so the newer choice wins.
                              if (currentPage == page)
                              {
                                 cardLayout.show(cardPanel, pageName);
                              }
                           }
                        });
                  }
                  catch (Exception e)
                  {
                     e.printStackTrace();
                  }
               }
            });
      }
      else
      {
         // Already created: the pending sub page name goes to the dialog, then the cards switch
         // synchronously.
         applySubPage(page.getPage());
         cardLayout.show(cardPanel, pageName);
      }
   }

   /**
    * Uses subPageName to select a specific page inside a paged
    * dialog. After this call, subPageName is cleared.
    */
   private void applySubPage(TabbedDialog dialog)
   {
      dialog.setInitialPageName(subPageName);
      subPageName = null;
   }
   
   protected void validateBase()
   {
      // Goes straight to the base onCancel, bypassing the check of loaded pages in this class's
      // onCancel.
      super.onCancel();
   }
   
   @Override
   protected void onCancel()
   {
      // Stops at the first loaded page that fails; that page's allPagesValid() has already
      // selected its invalid tab. Pages never opened are not checked.
      for (T page : getLoadedPages())
      {
         if (!page.allPagesValid()) return;
      }
      onValidate();
      super.onCancel();
   }

   protected Collection<T> getLoadedPages()
   {
      // Lists only pages whose dialog already exists, so building this list never creates a
      // dialog.
      List<T> loadedPages = new ArrayList<T>(pages.size());
      for (Page<T> page : pages)
      {
         if (page.isPageCreated())
         {
            loadedPages.add(page.getPage());
         }
      }
      return loadedPages;
   }

   public boolean hasPending()
   {
      for (T page : getLoadedPages())
      {
         if (page.isPending())
            return true;
      }
      return false;
   }

   protected void onValidate()
   {
   }

   protected void onOk()
   {
      for (T dialog : getLoadedPages())
      {
         // Every loaded dialog's panels get onClose before the base onOk runs.
         dialog.disposePages();
      }
      super.onOk();
   }

   protected Page<T> getCurrentPage()
   {
      return currentPage;
   }

   private void prepareShow()
   {
      setBounds(getCenteredBounds());
      for (T dialog : getLoadedPages())
      {
         dialog.updatePages();
      }
      // On the first showing both are null, and windowOpened picks the page. On later showings, a
      // requested name that no page has, or no request at all, falls back to pages.get(0).
      if (currentPage != null || requestedPage != null)
      {
         Page<T> page = findPage(requestedPage);
         if (page == null)
         {
            page = pages.get(0);
         }
         showPage(page);
         // Cleared so that a request applies to one showing only.
         requestedPage = null;
      }
   }

   private Page<T> findPage(String pageName)
   {
      for (Page<T> page : pages)
      {
         // Compared as page.getName().equals(pageName), so a null pageName matches nothing.
         if (page.getName().equals(pageName))
         {
            return page;
         }
      }
      return null;
   }

   /**
    * One navigation entry. Its name is the card and lookup key, its icon and description label its
    * toggle button, and it holds the lazily created TabbedDialog.
    */
   public abstract class Page<T extends TabbedDialog>
   {
      private String name;
      private Icon icon;
      private String description;
      private T page;
      private JToggleButton toggleButton;

      protected Page(String name, Icon icon, String description)
      {
         this.name = name;
         this.icon = icon;
         this.description = description;
      }

      protected abstract T createPage();

      public String getName()
      {
         return name;
      }

      public Icon getIcon()
      {
         return icon;
      }

      public String getDescription()
      {
         return description;
      }

      public JToggleButton getToggleButton()
      {
         return toggleButton;
      }

      public void setToggleButton(JToggleButton button)
      {
         this.toggleButton = button;
      }

      public boolean isPageCreated()
      {
         return page != null;
      }

      public T getPage()
      {
         // The dialog is created at most once; later calls return the same one. Creating it
         // consumes subPageName through applySubPage and registers this dialog as its tab
         // switcher.
         if (page == null)
         {
            page = createPage();
            applySubPage(page);
            initPage(page);
         }
         return page;
      }

      protected void initPage(T page)
      {
         // Lets the TabbedDialog call onPageShown on this dialog when it adds a page.
         page.setTabSwitcher(PagedDialog.this);
         page.updatePages();
      }
   }

}
