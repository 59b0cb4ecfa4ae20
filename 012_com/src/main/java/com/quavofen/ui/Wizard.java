/*
 * Abstract wizard panel that pairs a phase-tree sidebar with a card panel of pages, shown in a
 * modal dialog or a frame. Subclasses declare phases and pages in definePhases. Showing the wizard
 * selects the first phase, and every selection goes through selectPhase, which updates the tree
 * and then tells the PhaseListener. Next and previous follow the tree's sibling order, while
 * canGoTo and canLeaveCurrentPage gate jumps made by clicking in the tree. Finish and cancel hide
 * the window and call onHidden.
 */
package com.quavofen.ui;

import com.app.ui.BaseDialog;
import com.app.ui.CascadeFrame;
import com.app.ui.FillLayeredPane;
import com.app.ui.InsetCardLayout;

import java.awt.BorderLayout;
import java.awt.CardLayout;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.Window;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import javax.swing.BorderFactory;
import javax.swing.ImageIcon;
import javax.swing.JComponent;
import javax.swing.JLayeredPane;
import javax.swing.JPanel;
import javax.swing.SwingUtilities;
import javax.swing.border.EtchedBorder;

public abstract class Wizard extends JPanel
{
    /**
     * Sent to the listener by finish in place of a phase name.
     */
    public final static String DIALOG_COMPLETED = "dialogCompleted";
    /**
     * Sent by selectNext in rest mode when no phase follows.
     */
    public final static String DEFINE_REST = "defineRest";

    private final static int WIDTH = 600;
    private final static int HEIGHT = 400;
    private final static int SIDEBAR_WIDTH = 200;
    private final static int LAYOUT_GAP = 10;
    private final static int ZERO_VALUE = 0;

    private String title;
    private PhaseListener listener;
    private WizardDialog dialog;
    private WizardFrame frame;
    private CardLayout cardLayout;
    private JPanel cardPanel;
    private List<String> phaseNames = new LinkedList<String>();
    /**
     * Name of the selected phase; null before the first selection after showing.
     */
    private String currentPhase;
    private boolean restEnabled = false;
    private boolean cancelled = false;
    private JComponent sidebar;
    /**
     * Pages added to the card panel, remembered so that rebuild can remove them.
     */
    private HashSet<WizardPage> addedPages = new HashSet<WizardPage>();
    private PhaseTree tree;
    /**
     * Pages consulted by canGoTo; filled only through registerPage.
     */
    private Map<String, WizardPage> pagesByName = new HashMap<String, WizardPage>();
    /**
     * Page last shown by showPage and not yet consulted; canLeaveCurrentPage clears it.
     */
    private WizardPage activePage;
    private WizardPage lastPage;
    /**
     * Set by suppressHide during the DIALOG_COMPLETED callback to keep the window open.
     */
    private boolean finishing;
    private boolean dismissed;

    public Wizard(PhaseListener listener, String title)
    {
        // without an explicit listener the subclass itself must be the listener
        if (listener != null)
        {
            this.listener = listener;
        }
        else
        {
            // The cast throws ClassCastException when the subclass is not a PhaseListener.
            this.listener = (PhaseListener)this;
        }

        this.title = title;
        tree = new PhaseTree(this);
        cardPanel = new JPanel(cardLayout = new InsetCardLayout());
        // onInit and definePhases run from this constructor, before any subclass field
        // initializers, so they cannot rely on subclass fields being set.
        onInit();
        definePhases();
        // Layout comes last so that createSidebar sees the phases that definePhases registered.
        initLayout();
    }

    /**
     * Builds a frame rather than a dialog and shows it; the given icon, if any, replaces the one
     * the frame copied from its parent.
     */
    public void showFrame(CascadeFrame parent, ImageIcon imageIcon)
    {
        dialog = null;
        frame = new WizardFrame(this, parent);
        if (imageIcon != null) {
            frame.setIconImage(imageIcon.getImage());
        }
        setVisible(true);
    }

    public void show(CascadeFrame parent) {
        showFrame(parent, null);
    }

    public WizardPage getLastPage() {
        return lastPage;
    }

     /**
      * Hosts the wizard in a modal dialog owned by the frame.
      */
     public void showInFrame(CascadeFrame parent) {
        frame = null;
        dialog = new WizardDialog(this, parent);
        setVisible(true);
    }

    public void showInDialog(BaseDialog parent) {
        frame = null;
        dialog = new WizardDialog(this, parent);
        setVisible(true);
    }

    public PhaseListener getListener() {
        return listener;
    }

    /**
     * Null until the wizard is placed inside a window.
     */
    public Window getWindow() {
        return (Window)SwingUtilities.getAncestorOfClass(Window.class, this);
    }

    public boolean isCancelled() {
        return cancelled;
    }

    public String getTitle() {
        return title;
    }

    public boolean isDismissed() {
        return dismissed;
    }

    public void setDismissed(boolean dismissed) {
        this.dismissed = dismissed;
    }

    public void setTitle(String title) {
        this.title = title;
        if (dialog != null) {
            dialog.setTitle(title);
        }
        if (frame != null) {
            frame.setTitle(title);
        }
    }

    public void setPhaseEnabled(String phaseName, boolean enabled)
    {
        tree.setPhaseEnabled(phaseName, enabled);
    }

    public boolean isPhaseHidden(String phaseName)
    {
        return tree.isPhaseHidden(phaseName);
    }

    /**
     * Asks the shown page whether it may be left, then forgets that page, so later calls return
     * true until showPage runs again.
     */
    public boolean canLeaveCurrentPage()
    {
        if (activePage == null) {
            return true;
        }
        boolean doChange = activePage.isCancellable();
        activePage = null;

        return doChange;
    }

    public void selectPhase(String phaseName)
    {
        // Stored before the null check, so null clears the current phase without notifying anyone.
        currentPhase = phaseName;
        if (phaseName == null) {
            return;
        }

        // The tree is updated first, so the sidebar already shows the phase when the listener
        // reacts.
        tree.selectPhase(phaseName);
        listener.onPhaseChanged(phaseName);
    }

    public void refreshPhase()
    {
        if (currentPhase != null) {
            selectPhase(currentPhase);
        }
    }

    public boolean selectNext()
    {
        String nextPhase;
        // With nothing selected yet, it starts at the first registered top-level phase.
        if (currentPhase == null) {
            nextPhase = firstPhase();
        } else {
            nextPhase = tree.getNextPhase(currentPhase);
        }

        if (nextPhase != null)
        {
            selectPhase(nextPhase);
            return true;
        }

        if (restEnabled)
        {
            // currentPhase stays unchanged; the listener handles the rest step on its own.
            listener.onPhaseChanged(DEFINE_REST);
            return true;
        }

        return false;
    }

    protected String firstPhase() {
        // Throws IndexOutOfBoundsException when no phase has been registered.
        return phaseNames.get(ZERO_VALUE);
    }

    public boolean selectPrevious()
    {
        // With no current phase the tree returns null, so this returns false.
        String previousPhase = tree.getPreviousPhase(currentPhase);
        if (previousPhase != null)
        {
            selectPhase(previousPhase);
            return true;
        }

        return false;
    }

    public void finish()
    {
        // the listener may call suppressHide() to keep the wizard open
        finishing = false;
        listener.onPhaseChanged(DIALOG_COMPLETED);
        // Without a suppressHide call, cancelled is set to true and the wizard is hidden.
        if (!finishing) {
            cancelled = true;
            setVisible(false);
        }
    }

    public List<PhaseNode> getVisiblePhases(String phaseName)
    {
        return tree.getVisibleChildren(phaseName);
    }

    /**
     * Cards are keyed by page name, which WizardPage sets to its phase name.
     */
    public void showPage(WizardPage page)
    {
        cardLayout.show(cardPanel, page.getName());
        activePage = page;
        lastPage = page;
    }

    public void clearActivePage() {
        activePage = null;
    }

    /**
     * Showing resets the run: the onShow hook runs, then the first phase is selected before the
     * window appears. Hiding calls onHidden after the window is hidden.
     */
    public void setVisible(boolean visible)
    {
        if (visible)
        {
            onShow();
            currentPhase = null;
            selectNext();
            cancelled = false;
        }

        if (dialog != null)
        {
            // The dialog is modal, so showing blocks here until the dialog is hidden.
            dialog.setVisible(visible);
            if (!visible) {
                onHidden();
            }
        }
        else if (frame != null)
        {
            frame.setVisible(visible);
            if (!visible) {
                // Wakes threads waiting on this wizard's monitor, since a frame does not block the
                // way the modal dialog does.
                synchronized (this) {
                    notifyAll();
                }
                onHidden();
            }
        }
        else
        {
            // Neither a dialog nor a frame exists yet, so a show method must run first.
            throw new IllegalStateException();
        }
    }

    protected void onHidden() {
        
    }

    protected WizardDialog getDialog() {
        return dialog;
    }

    protected WizardFrame getFrame() {
        return frame;
    }

    public void cancel()
    {
        cancelled = true;
        setVisible(false);
    }

    public boolean isRest() {
        return restEnabled;
    }

    /**
     * Refuses the jump when any registered page from the current top-level phase (inclusive) to
     * the target (exclusive) is not ready. For example, going from sub-phase B1 to D with
     * top-level order A, B, C, D checks the pages of B, its sub-phases and C.
     */
    public boolean canGoTo(String phaseName)
    {
        if (currentPhase == null)
        {
            return true;
        }

        String currentMain = tree.getTopLevelPhase(currentPhase);
        Iterator iterator = tree.getPhasesBetween(currentMain, phaseName).listIterator();
        while (iterator.hasNext())
        {
            String interimPhase = (String)iterator.next();
            WizardPage page = pagesByName.get(interimPhase);

            if ((page != null) && !page.isReady())
            {
                return false;
            }
        }

        return true;
    }

    protected void onInit() {
        
    }

    protected abstract void definePhases();

    protected JComponent createSidebarFooter()
    {
        return null;
    }

    protected boolean hasSidebar() {
        return true;
    }

    protected void onShow() {
        
    }

    protected void suppressHide() {
        finishing = true;
    }

    /**
     * Hook for redirecting a phase the user picked in the tree; by default it returns the phase
     * unchanged.
     */
    protected String mapPhase(String requestedPhase)
    {
        return requestedPhase;
    }

    protected void addPage(String parentName, String phaseName, WizardPage panel)
    {
        addPageWithHelp(parentName, phaseName, null, panel);
    }

    protected void addPageWithHelp(String parentName, String phaseName, String text, WizardPage page)
    {
        registerPhase(parentName, phaseName, text);
        addPanel(page);
    }

    protected void addPhase(String phaseName, String text) {
        registerPhase(phaseName, text, null);
    }

    protected void registerPhase(String phaseName, String text, String description)
    {
        tree.addPhase(phaseName, text, description);
        phaseNames.add(phaseName);
    }

    /**
     * A null parent means the most recently registered top-level phase; with none registered it
     * throws RuntimeException.
     */
    protected void addSubPhase(String parentName, String phaseName, String text)
    {
       if (parentName == null)
       {
           if (phaseNames.size() > 0) {
               parentName = phaseNames.get(phaseNames.size() - 1);
           } else {
               throw new RuntimeException("no parent phase found for phase " + phaseName);
           }
       }
       tree.addAdvancedPhase(parentName, phaseName, text);
    }

    protected void registerPage(final WizardPage page, String phaseName)
    {
        pagesByName.put(phaseName, page);
    }

    protected void addPanel(final WizardPage page)
    {
        cardPanel.add(page, page.getName());
        addedPages.add(page);
    }

    protected boolean isTreeEnabled()
    {
        return false;
    }

    protected PhaseTree getTree() {
        return tree;
    }

    protected boolean isPhaseSelectable(String phaseName)
    {
        return true;
    }

    protected void setRestMode(boolean enabled)
    {
        restEnabled = enabled;
    }

    protected int getDefaultWidth() {
        return WIDTH;
    }

    protected int getDefaultHeight() {
        return HEIGHT;
    }

    protected int getSidebarWidth() {
        return SIDEBAR_WIDTH;
    }

    /**
     * Drops all pages and phases, runs definePhases again and replaces the sidebar. It then
     * reselects the current phase in the tree only, without notifying the listener.
     */
    protected void rebuild()
    {
        for (WizardPage page : addedPages)
        {
            cardPanel.remove(page);
        }

        addedPages.clear();
        tree.clearNodes();
        phaseNames.clear();
        pagesByName.clear();

        definePhases();
        remove(sidebar);
        add(createSidebar(), BorderLayout.WEST);
        if (currentPhase != null)
        {
            tree.selectPhase(currentPhase);
        }
        
        revalidate();
    }

    protected void initLayout()
    {
        setLayout(new BorderLayout(LAYOUT_GAP, ZERO_VALUE));
        if (hasSidebar()) {
            add(createSidebar(), BorderLayout.WEST);
        }
        add(cardPanel, BorderLayout.CENTER);
    }

    private JComponent createSidebar()
    {
        JLayeredPane container = new FillLayeredPane();
        // Only the width matters; BorderLayout stretches the west component to the full height.
        container.setPreferredSize(new Dimension(getSidebarWidth(), ZERO_VALUE));

        JPanel background = new JPanel(new BorderLayout());
        background.setBackground(Color.white);
        background.setOpaque(true);

        JComponent footer = createSidebarFooter();
        if (footer != null) {
           background.add(footer, BorderLayout.SOUTH);
        }

        JPanel treeContainer = new JPanel(new BorderLayout());
        treeContainer.setOpaque(false);
        treeContainer.setBorder(BorderFactory.createEtchedBorder(EtchedBorder.LOWERED));
        treeContainer.add(tree, BorderLayout.CENTER);

        tree.refreshTree();
        if (restEnabled)
        {
            // In rest mode a nameless "... " entry is appended and the tree stays inactive.
            tree.addPhase(null, "... ", null);
            tree.refreshTree();
            tree.setTreeActive(false);
        }
        else
        {
            // The tree is clickable only if the subclass enables it; isTreeEnabled returns false
            // by default.
            tree.setTreeActive(isTreeEnabled());
        }

        container.add(background, JLayeredPane.DEFAULT_LAYER);
        // The tree sits on a higher layer above the white background panel, which carries the
        // optional footer.
        container.add(treeContainer, JLayeredPane.PALETTE_LAYER);
        sidebar = container;
        return container;
    }
}
