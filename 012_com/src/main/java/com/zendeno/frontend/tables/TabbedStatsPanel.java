/*
 * Dockable statistics view that shows one named panel at a time in a CardLayout, with an empty
 * placeholder card built by the subclass. buildPanels creates the card container and the empty
 * panel, and buildLayout then registers the empty card and puts the container in the body, so
 * buildPanels must run first. Cards are kept both in the layout and in a name-to-panel map, and
 * currentCard links the two. Menus, toolbar buttons and refreshes are passed to whichever card is
 * current, and the empty panel's buttons are switched on or off as the view refreshes or is
 * removed.
 */
package com.zendeno.frontend.tables;

import com.app.ui.InsetCardLayout;
import com.zendeno.frontend.GraphModel;
import com.zendeno.frontend.view.AbstractTabbedView;
import com.zendeno.frontend.view.DockableView;
import com.zendeno.frontend.view.ViewContext;

import java.awt.BorderLayout;
import java.awt.CardLayout;
import java.util.HashMap;
import java.util.Map;

import javax.swing.AbstractButton;
import javax.swing.JMenuItem;
import javax.swing.JPanel;

public abstract class TabbedStatsPanel<F extends GraphModel> extends DockableView<F>
{
    private static final String EMPTY_CARD = "emptyCard";

    private JPanel cardPanel;
    private CardLayout cardLayout;
    private LabeledButtonPanel emptyPanel;

    /**
     * Starts on the empty card so that currentPanel already resolves to the empty panel after
     * buildLayout.
     */
    private String currentCard = EMPTY_CARD;

    private Map<String, ViewPanel> cardPanels = new HashMap<String, ViewPanel>();

    public TabbedStatsPanel(AbstractTabbedView<F> section)
    {
        super(section);
    }

    public TabbedStatsPanel(AbstractTabbedView<F> section, ViewContext<F> settings)
    {
        super(section, settings);
    }

    public void onRefresh()
    {
        super.onRefresh();

        // isEmptyCardShown returns false here, so the buttons are enabled on every refresh unless
        // a subclass overrides it.
        emptyPanel.getButtonFactory().setEnabled(!isEmptyCardShown());
    }

    public void removeView()
    {
        super.removeView();
        
        emptyPanel.getButtonFactory().setEnabled(false);
        // Buttons are disabled before the view falls back to the empty card.
        showEmptyCard();
    }

    public void resetCursor()
    {
        super.resetCursor();
        emptyPanel.getButtonFactory().setEnabled(false);
    }

    public void refresh()
    {
        super.refresh();

        refreshCurrentPanel();
    }

    protected void refreshCurrentPanel()
    {
        // Calls onShown on the current card again so that it reloads its content.
        currentPanel().onShown();
    }

    public boolean usesTabs()
    {
        return true;
    }

    public JMenuItem[] getMenuItems()
    {
        JMenuItem[] items = currentPanel().getMenuItems();
        // A null array from the current card means the view's default menu items are used.
        return items != null ? items : super.getMenuItems();
    }

    public AbstractButton[] getToolbarButtons()
    {
        AbstractButton[] buttons = currentPanel().getButtons();
        return buttons != null ? buttons: super.getToolbarButtons();
    }

    public String getStatsName()
    {
        return "statistics";
    }

    public boolean isPlural()
    {
        return false;
    }

    protected String getCurrentCard()
    {
        return currentCard;
    }

    protected ViewPanel currentPanel()
    {
        // Gives null for a name that was never passed to addCard.
        return cardPanels.get(currentCard);
    }

    /**
     * Registers the panel with the layout and in the map under the same name; both are needed for
     * showCard and currentPanel to agree.
     */
    protected void addCard(ViewPanel panel, String name)
    {
        cardPanel.add(panel, name);
        cardPanels.put(name, panel);
    }

    protected void showCard(String name)
    {
        cardLayout.show(cardPanel, name);
        // currentCard is updated after the layout switches, and later menu, toolbar and refresh
        // calls then go to this card.
        currentCard = name;
    }

    protected void showEmptyCard()
    {
        showCard(EMPTY_CARD);
    }

    protected abstract LabeledButtonPanel createEmptyPanel();

    protected boolean isEmptyCardShown()
    {
        return false;
    }

    protected void buildPanels()
    {
        super.buildPanels();
        // The layout is kept in cardLayout as well, because showCard needs it to switch cards.
        cardPanel = new JPanel(cardLayout = new InsetCardLayout());
        emptyPanel = createEmptyPanel();
    }

    protected void buildLayout()
    {
        super.buildLayout();
        addCard(emptyPanel, EMPTY_CARD);

        JPanel container = getBodyPanel();
        container.setLayout(new BorderLayout());
        container.add(cardPanel, BorderLayout.CENTER);
    }
}
