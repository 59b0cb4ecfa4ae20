/*
 * Shows one child component at a time and builds each child only the first time it is asked for.
 * addCard and addCardProvider give every provider a generated key and record it in two maps, one
 * from key to provider and one from provider to key. getCard uses the provider-to-key map to find
 * the key, then showCard builds, adds and caches the component on first use before switching the
 * layout to it. Components can only enter through showCard, because the public add(Component,
 * Object) throws.
 */
package com.welneria.framework.gui;

import com.welneria.framework.lazy.LazyValue;
import com.welneria.framework.gui.lazy.LazyHolder;
import com.install4j.runtime.util.CustomCardLayout;

import java.awt.Component;
import java.util.HashMap;
import java.util.Map;
import java.util.Objects;

import javax.swing.JComponent;

public class CardPanel<T extends JComponent> extends BasePanel {

    private CustomCardLayout cardLayout = new CustomCardLayout();
    private Map<String, LazyHolder<? extends T>> cardProviders = new HashMap<>();
    private Map<LazyHolder<? extends T>, String> cardKeys = new HashMap<>();
    private Map<String, T> cardComponents = new HashMap<>();

    public CardPanel() {
        setLayout(cardLayout);
        setOpaque(false);
    }

    private int cardCounter = 0;

    public <U extends T> LazyHolder<U> addCard(final LazyValue.Factory<U> constructor) {
        return addCardProvider(new LazyHolder<>(constructor));
    }

    public <U extends T> LazyHolder<U> addCardProvider(LazyHolder<U> provider) {
        // Keys come from a counter that is never reset, so the first card is "card0", the next
        // "card1", and keys stay distinct within one panel.
        final String key = "card" + cardCounter++;
        registerCard(key, provider);
        return provider;
    }

    private void registerCard(String name, LazyHolder<? extends T> provider) {
        cardProviders.put(name, provider);
        // The reverse map is what lets getCard go from a holder back to its layout key.
        cardKeys.put(provider, name);
    }

    public <U extends T> U getCard(LazyHolder<U> holder) {
        // A holder that was never added to this panel fails here with a NullPointerException
        // carrying this message, before anything is shown.
        String cardName = Objects.requireNonNull(cardKeys.get(holder), "Card provider not registered: " + holder);
        showCard(cardName);
        return holder.get();
    }

    private T showCard(String cardName) {
        // On the first show the provider builds the component, which is cached, made transparent
        // and added under the card name. Later shows skip straight to the layout switch.
        if (!cardComponents.containsKey(cardName)) {
            final JComponent component = Objects.requireNonNull(cardProviders.get(cardName), "Card  provider not found: " + cardName).get();
            cardComponents.put(cardName, (T) component);
            component.setOpaque(false);
            // Calls super.add, because the add override in this class throws.
            super.add(component, cardName);
        }
        // CardLayout can only show a name that has already been added, so the add above must come
        // first.
        cardLayout.show(CardPanel.this, cardName);
        return Objects.requireNonNull(cardComponents.get(cardName), "Card not found: " + cardName);
    }

    /** Do not use - addCard should be used instead */
    @Override
    public void add(Component component, Object o) {
        // Every card must come through addCard or addCardProvider so that it has a key and a
        // provider to build it.
        throw new IllegalStateException("Do not add components directly");
    }

}
