package com.zendeno.frontend.d.b.panels;

import com.welneria.framework.gui.toolbar.ButtonProvider;
import com.welneria.framework.gui.toolbar.MenuItemProvider;
import com.zendeno.frontend.FrontendUtil;
import com.zendeno.frontend.export.BaseViewPanel;
import com.zendeno.frontend.export.IconResources;
import com.zendeno.frontend.export.SectionContainer;

import java.awt.BorderLayout;
import java.awt.CardLayout;
import java.awt.Component;
import java.awt.EventQueue;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import javax.swing.JPanel;

/**
 * Displays its contents as cards in a java.awt.CardLayout. An optional empty card is created by
 * {@link #createEmptyPanel()} and registered under {@link #EMPTY_CARD}.<br>
 * Menu and tool bar are taken from the currently shown {@link BasePanel} if it provides them.
 */
public abstract class CardContainerView extends BaseViewPanel
{
    /**
     * Maps a card label to its BasePanel. Only cards registered with addCard show up here.
     */
    private Map cards = new HashMap();
    private TextButtonPanel emptyPanel;
    protected final static String EMPTY_CARD = "emptyCard";
    JPanel cardHolder;
    CardLayout cardLayout;
    /**
     * Starts as EMPTY_CARD. If createEmptyPanel returned null, getCurrentPanel returns null until
     * another card is shown.
     */
    String currentCard = EMPTY_CARD;

    public CardContainerView(SectionContainer master)
    {
        super(master);
    }

    public CardContainerView(SectionContainer master, IconResources iconResources)
    {
        super(master, iconResources);
    }

    @Override
    public void onSessionStart()
    {
        super.onSessionStart();
        if (emptyPanel != null)
        {
            // The empty panel's calculate button stays disabled while the view is locked.
            emptyPanel.getFactory().setEnabled(!isLocked());
        }
    }

    @Override
    public void onClear()
    {
        super.onClear();
        if (emptyPanel != null)
            emptyPanel.getFactory().setEnabled(false);
        // Does nothing when there is no empty panel, so the previous card stays visible.
        showEmptyCard();
    }

    @Override
    public void onSessionStop()
    {
        super.onSessionStop();
        if (emptyPanel != null)
            emptyPanel.getFactory().setEnabled(false);
    }

    /**
     * Refreshes the current card when this view is selected.
     */
    @Override
    public void onSelected()
    {
        super.onSelected();
        refreshCurrent();
    }

    protected void refreshCurrent()
    {
        BasePanel current = getCurrentPanel();
        // Throws NullPointerException if the current label has no registered panel.
        current.refresh();
    }

    /**
     * Called by the calculate action. The default implementation returns true.
     */
    public boolean isCalculable()
    {
        return true;
    }

    /**
     * When asked for the menu: return the current panel's menu; as these are contextual to the panel; if it returns null
     * return the default implementation
     */
    @Override
    public MenuItemProvider getMenuModel()
    {

        // The current panel's menu is used first because its menu belongs to that panel; null
        // falls back to the view's own menu.
        BasePanel current = getCurrentPanel();
        MenuItemProvider pm = current != null ? current.getMenu() : null;
        if (pm != null)
            return pm;
        else
            return super.getMenuModel();
    }

    /**
     * When asked for the button bar: return the current panel's button bar; if it returns null return the default
     * implementation
     */
    @Override
    public ButtonProvider getToolbarModel()
    {
        BasePanel current = getCurrentPanel();
        ButtonProvider tm = current != null ? current.getToolBar() : null;
        if (tm != null)
            return tm;
        else
            return super.getToolbarModel();
    }

    public String getItemName()
    {
        return "statistics";
    }

    public boolean hasCalculatedData()
    {
        return false;
    }

    protected String getCurrentCardName()
    {
        return currentCard;
    }

    protected BasePanel getCurrentPanel()
    {
        return (BasePanel) cards.get(currentCard);
    }

    protected void addCard(BasePanel card, String label)
    {
        // The same label is used as the CardLayout name and as the map key, so showCard and
        // getCurrentPanel refer to the same card.
        cardHolder.add(card, label);
        cards.put(label, card);
    }

    /**
     * Show a card in the cardHolder; and remember its name
     * 
     * @param name
     */
    public void showCard(String name)
    {

        // CardLayout and currentCard may only be changed on the event dispatch thread. Off that
        // thread the task is queued, so currentCard updates later.
        Runnable showIt = new ShowCardTask(this, name);
        if (EventQueue.isDispatchThread())
        {
            showIt.run();
        } else
        {
            // not on the event dispatch thread: hand the task over
            FrontendUtil.invokeSafely(showIt);
        }
    }

    protected void removeUnusedCards()
    {
        // Removes the panels from the holder but keeps them in the map, so getCurrentPanel can
        // still return a removed panel.
        for (Iterator it = cards.entrySet().iterator(); it.hasNext();)
        {
            Map.Entry entry = (Map.Entry) it.next();
            if (isEmptyCard((String) entry.getKey()))
                continue;
            cardHolder.remove((Component) entry.getValue());
        }
    }

    protected boolean isEmptyCard(String name)
    {
        return name.equals(EMPTY_CARD);
    }

    protected void showEmptyCard()
    {
        if (emptyPanel != null)
            showCard(EMPTY_CARD);
    }

    protected abstract TextButtonPanel createEmptyPanel();

    protected boolean isLocked()
    {
        return false;
    }

    @Override
    protected void createCards()
    {
        super.createCards();
        // The layout reference is kept so ShowCardTask can switch cards.
        cardHolder = new JPanel(cardLayout = new CardLayout());
        // Called after super.createCards; a null result means no empty card.
        emptyPanel = createEmptyPanel();
    }

    @Override
    protected void layoutPanel()
    {
        super.layoutPanel();
        // The empty card is added first, so CardLayout shows it at the start, which matches the
        // initial currentCard.
        if (emptyPanel != null)
            addCard(emptyPanel, EMPTY_CARD);
        JPanel contentPanel = getContentPanel();
        contentPanel.setLayout(new BorderLayout());
        contentPanel.add(cardHolder, BorderLayout.CENTER);

    }
}
