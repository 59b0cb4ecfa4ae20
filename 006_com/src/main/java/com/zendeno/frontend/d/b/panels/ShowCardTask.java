/*
 * Shows the named card in the container's CardLayout, then records it as currentCard, which
 * getCurrentPanel uses to choose the menu and toolbar.
 */
package com.zendeno.frontend.d.b.panels;

class ShowCardTask implements Runnable
{
    final CardContainerView container;
    final String cardName;

    ShowCardTask(CardContainerView container, String cardName)
    {
        this.container = container;
        this.cardName = cardName;
    }

    @Override
    public void run()
    {
        container.cardLayout.show(container.cardHolder, cardName);
        container.currentCard = cardName;
    }

}
