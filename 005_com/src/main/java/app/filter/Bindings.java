/*
 * Builds filters over the leaf values of model items and keeps derived state current as those
 * values change. Each binding method wraps a matcher or updater in an observer that is stored and
 * replayed over every item the model already holds. Every item the model adds later is run through
 * all stored observers in turn. A pass calls onItem, then onLeaf for each leaf in depth-first
 * order, then reset, where most observers attach property-change listeners to the relevant leaves.
 * Those listeners hold their targets weakly and detach themselves from the event source once the
 * target has been collected.
 */
package app.filter;

import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Binds item properties to values, filters and updaters, keeping the matched state of leaves current as values change.
 */
public class Bindings
{

    final Model model;

    /**
     * Observers in registration order. Each one is reused for every item and keeps per-item state
     * only between its onItem call and its reset call.
     */
    final List observers;

    public Bindings(Model model)
    {
        this.model = model;

        // Only additions are propagated; removal does nothing here. Listeners already attached to
        // a removed item's leaves stay until their weakly held target is gone and a later event
        // makes them detach.
        model.addListener(new Item.ItemListener2()
        {
            public void added(Item.ItemEvent2 e)
            {
                propagate(e.getItem());
            }

            public void removed(Item.ItemEvent2 e)
            {
            }
        });

        observers = new ArrayList();
    }

    public Model getModel()
    {
        return model;
    }

    /**
     * Marks the leaves of the destination property as matched when the source property's value differs from the
     * given value.
     */
    public void bind(String property, Object item, String destinationProperty)
    {
        bind(property, item, destinationProperty, false);
    }

    public void bind(String property, Object item, String destinationProperty, boolean inverse)
    {
        // Both names go through the model's property lookup. The inverse flag becomes the negate
        // flag, which flips the matched state written to the destination leaves.
        bindTo(model.property(property), item, model.property(destinationProperty), inverse);
    }

    /**
     * Associates a filtered selection to another property / filtered selection. Changes to the selection are reflected
     * in the target.
     */
    public void bindFilteredCondition(Filter filter, Predicate test)
    {
        // A null argument makes the call do nothing, with no error raised.
        if (filter == null || test == null) return;
        // MultiBinding is given negate true and hands !negate to its listeners. Target leaves
        // therefore receive the filter result unchanged.
        addObserver(new MultiBinding(filter, true, new TestMatcher(test)));
    }

    public static interface PairCondition
    {
        /**
         * Receives the outermost item under test together with the leaf whose property matched, so
         * a rule can look at other parts of the same item.
         */
        boolean matches(Item item, Context source);
    }

    public void bindFilteredValue(Filter selected, Settings property)
    {
        if (selected == null || property == null) return;
        // Targets are the leaves whose property equals the given one. They are matched while the
        // selected filter accepts their whole item.
        addObserver(new MultiBinding(selected, true, new EqualsMatcher(property)));
    }

    public Filter propertyEquals(String value, Object item)
    {
        // The name is resolved through the model, and the value is compared without negation.
        return valueEquals(getModel().property(value), item, false);
    }

    /**
     * Generates a filter that matches items that have property values equal to certain values.
     */
    public Filter valueEquals(Settings property, Object value)
    {
        return valueEquals(property, value, false);
    }

    /**
     * With negate false, a composite matches when any leaf beneath it has the property and an
     * equal value. A leaf of any other property yields the negate flag.
     */
    public Filter valueEquals(final Settings property, final Object value, final boolean negate)
    {
        return new Filter(new Condition()
        {
            public boolean matches(Item item)
            {
                // Recurses through the children and stops at the first child whose match result is
                // true.
                if (item instanceof Composite)
                {
                    final Composite c = (Composite)item;
                    for (int i = 0; i < c.size(); i++)
                        if (matches(c.get(i))) return !negate;
                    return negate;
                }
                if (item instanceof Context)
                {
                    final Context c = (Context)item;
                    // Properties are compared by identity, so the filter only recognises leaves
                    // that refer to the very same Settings instance.
                    if (c.getProperty() == property)
                    {
                        final Object current = c.getValue();
                        // The comparison is null-safe: two nulls are equal. The XOR flips the
                        // result: with value 5, negate false, a leaf holding 5 gives true; with
                        // negate true it gives false.
                        return (current == value || current != null && current.equals(value)) ^ negate;
                    }
                }
                // Reached for leaves of another property and for items that are neither composite
                // nor leaf.
                return negate;
            }

            public void collectProperties(Collection sink)
            {
                // Reports the property this condition reads, so bindings know which leaves to
                // watch for changes.
                sink.add(property);
            }
        });
    }

    public Filter propertyIn(String prop, Collection values)
    {
        return valueIn(getModel().property(prop), values, false);
    }

    public Filter valueIn(Settings property, Collection values)
    {
        return valueIn(property, values, false);
    }

    public Filter propertyIn(String property, Object[] values)
    {
        return valueIn(getModel().property(property), values);
    }

    public Filter valueIn(Settings property, Object[] values)
    {
        // The array is copied into a HashSet. Membership then follows hashCode and equals,
        // duplicate values collapse, and a null entry can still match a null leaf value.
        return valueIn(property, new HashSet(Arrays.asList(values)), false);
    }

    public Filter valueIn(final Settings property, final Collection values, final boolean negate)
    {
        return new Filter(new Condition()
        {
            public boolean matches(Item item)
            {
                if (item instanceof Composite)
                {
                    final Composite c = (Composite)item;
                    for (int i = 0; i < c.size(); i++)
                        if (matches(c.get(i))) return !negate;
                    return negate;
                }
                else if (item instanceof Context)
                {
                    final Context c = (Context)item;
                    if (c.getProperty() == property)
                    {
                        // The collection's contains decides membership, so its own equality rules
                        // apply, and negate flips the outcome.
                        return values.contains(c.getValue()) ^ negate;
                    }
                }
                return negate;
            }

            public void collectProperties(Collection sink)
            {
                sink.add(property);
            }
        });
    }

    public Filter valueMatches(final Settings property, final PairCondition pair)
    {
        return new Filter(new Condition()
        {
            // Holds the outermost item only for the duration of one matches call.
            private Item item;

            public boolean matches(Item item)
            {
                // The recursion goes through matchItem rather than matches, so this field keeps
                // the outermost item while nested composites are searched.
                this.item = item;
                try
                {
                    return matchItem(item);
                }
                finally
                {
                    // Cleared in finally so the condition keeps no reference to the item once
                    // matching ends, even if the pair rule throws.
                    this.item = null;
                }
            }

            private boolean matchItem(Item item)
            {
                if (item instanceof Composite)
                {
                    final Composite c = (Composite)item;
                    for (int i = 0; i < c.size(); i++)
                        if (matchItem(c.get(i))) return true;
                    return false;
                }
                else if (item instanceof Context)
                {
                    final Context c = (Context)item;
                    if (c.getProperty() == property)
                    {
                        // The pair rule gets the stored outermost item, not the leaf's direct
                        // parent.
                        return pair.matches(this.item, c);
                    }
                }
                return false;
            }

            public void collectProperties(Collection sink)
            {
                sink.add(property);
            }
        });
    }

    /**
     * Marks the leaves of the destination property as matched when the source property's value differs from the
     * given value.
     */
    public void bindTo(Settings property, Object item, Settings destinationProperty)
    {
        bindTo(property, item, destinationProperty, false);
    }

    public void bindTo(Settings property, Object source, Settings destination, boolean negate)
    {
        // A null destination makes the call do nothing, with no error raised.
        if (destination == null) return;

        // The source property names the leaf whose changes are watched. Leaves of the destination
        // property receive the matched state.
        addObserver(new ValueBinding(source, property, new EqualsMatcher(destination), negate));
    }

    public void bindCondition(String p, Object item, Predicate test)
    {
        bindCondition(p, item, test, false);
    }

    public void bindCondition(String p, Object item, Predicate test, boolean negate)
    {
        // Resolves the name through the model; the null check in the Settings overload then
        // applies to the result.
        bindCondition(model.property(p), item, test, negate);
    }

    public void bindCondition(Settings src, Object item, Predicate test)
    {
        bindCondition(src, item, test, false);
    }

    public void bindCondition(Settings src, Object item, Predicate test, boolean negate)
    {
        if (src == null || test == null) return;
        // Every leaf whose property passes the test becomes a target of the value comparison.
        addObserver(new ValueBinding(item, src, new TestMatcher(test), negate));
    }

    public void bindUpdater(Updater updater, Settings property)
    {
        if (updater == null || property == null) return;

        // The updater runs only on later value events of that property's leaves, not once at bind
        // time.
        addObserver(new SingleValueBinding(getModel(), updater, property));
    }

    public void bindUpdater(Updater updater, Filter selection)
    {
        if (updater == null || selection == null) return;

        // The updater fires when the item's filter result turns from false to true.
        addObserver(new CollectionBinding(getModel(), updater, selection));
    }

    /**
     * Runs each observer over the whole item and then calls reset, which applies deferred work and
     * clears per-item state so the observer can take the next item.
     */
    protected void propagate(Item item)
    {
        for (Iterator i = observers.iterator(); i.hasNext();)
        {
            final Observer observer = (Observer)i.next();
            notifyObserver(observer, item);
            observer.reset();
        }
    }

    private void addObserver(Observer observer)
    {
        observers.add(observer);

        // Replays existing items so a binding added late also covers items the model already
        // holds.
        final List items = model.items();
        if (!items.isEmpty())
        {
            for (Iterator i = items.iterator(); i.hasNext();)
            {
                notifyObserver(observer, (Item)i.next());
            }
        }
    }

    /**
     * Builds a property-to-leaf index for the item, gives it to onItem, then walks the leaves.
     */
    private static void notifyObserver(Observer observer, Item item)
    {
        final HashMap map = new HashMap();
        // When two leaves share a property, the one visited last replaces the earlier entry in the
        // index.
        indexLeaves(item, map);

        // onItem runs before any onLeaf, so observers can create the listener in onItem that their
        // onLeaf then registers. The map is read-only for the observer.
        observer.onItem(item, Collections.unmodifiableMap(map));
        notifyLeaves(observer, item);
    }

    /**
     * Depth-first walk that reports only leaves; composites are traversed but never reported
     * themselves.
     */
    private static void notifyLeaves(Observer observer, Item item)
    {
        if (item instanceof Context)
        {
            observer.onLeaf((Context)item);
        }
        else if (item instanceof Composite)
        {
            for (Iterator i = ((Composite)item).children(); i.hasNext();)
                notifyLeaves(observer, (Item)i.next());
        }
    }

    private static void indexLeaves(Item item, Map cache)
    {
        if (item instanceof Context)
        {
            cache.put(((Context)item).getProperty(), item);
        }
        else if (item instanceof Composite)
        {
            for (Iterator i = ((Composite)item).children(); i.hasNext();)
                indexLeaves((Item)i.next(), cache);
        }
    }

    /**
     * Per item, the calls come as onItem once, then onLeaf for each leaf, then reset when the item
     * comes through propagate.
     */
    private static interface Observer
    {
        void onItem(Item item, Map index);

        void onLeaf(Context stroke);

        void reset();
    }

    public static interface Updater
    {
        /**
         * The map is the read-only property-to-leaf index built for the item.
         */
        void update(Model model, Item item, Map map);
    }

    /**
     * Calls the updater with the item on every event, as long as the item is still reachable.
     */
    private static final class WeakBindingListener implements PropertyChangeListener
    {
        private final WeakReference itemRef;

        private final Updater updater;
        private final Model model;
        private final Map map;

        WeakBindingListener(Updater updater, Item item, Model model, Map map)
        {
            this.updater = updater;
            this.model = model;
            this.map = map;
            itemRef = new WeakReference(item);
        }

        public void propertyChange(PropertyChangeEvent e)
        {
            // The item is held weakly. Once it has been collected, the listener removes itself
            // from the bean that raised the event.
            final Item item = (Item)itemRef.get();
            if (item != null)
            {
                refresh(item);
                return;
            }

            final Object source = e.getSource();
            if (source instanceof Bean)
            {
                ((Bean)source).removeListener(this);
            }
        }

        public void refresh(Item item)
        {
            updater.update(model, item, map);
        }
    }

    /**
     * Writes a leaf's matched state from whether the watched value differs from a fixed value.
     */
    private final static class ValueChangeListener implements PropertyChangeListener
    {
        private final WeakReference valueRef;
        private final Object value;
        private final boolean negate;

        public ValueChangeListener(Context item, Object value, boolean negate)
        {
            this.valueRef = new WeakReference(item);
            this.value = value;
            this.negate = negate;
        }

        public void propertyChange(PropertyChangeEvent e)
        {
            Context item = (Context)valueRef.get();
            if (item == null)
            {
                final Object source = e.getSource();
                if (source instanceof Bean)
                {
                    ((Bean)source).removeListener("value", this);
                }

                return;
            }

            // With value "a": a new value "b" gives matched true; a new value "a" gives false.
            // Negate inverts both.
            boolean matched = differs(e.getNewValue(), value);

            item.setMatched(negate ? !matched : matched);
        }

        private boolean differs(Object a, Object b)
        {
            return !ObjectUtil.equal(a, b);
        }
    }

    /**
     * Wraps a condition. The combinators build new filters and leave this one unchanged.
     */
    public static final class Filter
    {
        final Condition condition;

        Filter(Condition condition)
        {
            this.condition = condition;
        }

        public boolean matches(Item obj)
        {
            return condition.matches(obj);
        }

        /**
         * Short-circuits, so the second condition is not evaluated when the first already matches.
         * The property set is the union of both sides.
         */
        public Filter or(final Filter criteria)
        {
            return new Filter(new Condition()
            {
                public boolean matches(Item item)
                {
                    return condition.matches(item) || criteria.condition.matches(item);
                }

                public void collectProperties(Collection sink)
                {
                    condition.collectProperties(sink);
                    criteria.condition.collectProperties(sink);
                }
            });
        }

        /**
         * Inverts the match result; the watched properties stay the same as the wrapped filter's.
         */
        public Filter not()
        {
            return new Filter(new Condition()
            {
                public boolean matches(Item item)
                {
                    return !condition.matches(item);
                }

                public void collectProperties(Collection sink)
                {
                    condition.collectProperties(sink);
                }
            });
        }

        /**
         * Short-circuits, so the second condition is not evaluated when the first already fails.
         */
        public Filter and(final Filter criteria)
        {
            return new Filter(new Condition()
            {
                public boolean matches(Item item)
                {
                    return condition.matches(item) && criteria.condition.matches(item);
                }

                public void collectProperties(Collection sink)
                {
                    condition.collectProperties(sink);
                    criteria.condition.collectProperties(sink);
                }
            });
        }

        /**
         * Both conditions are always evaluated; the result is true when exactly one of them
         * matches.
         */
        public Filter xor(final Filter criteria)
        {
            return new Filter(new Condition()
            {
                public boolean matches(Item item)
                {
                    return condition.matches(item) ^ criteria.condition.matches(item);
                }

                public void collectProperties(Collection sink)
                {
                    condition.collectProperties(sink);
                    criteria.condition.collectProperties(sink);
                }
            });
        }
    }

    /**
     * collectProperties adds every Settings the condition reads into the sink. Bindings use that
     * set to decide which leaves to listen on.
     */
    interface Condition
    {
        boolean matches(Item item);

        void collectProperties(Collection sink);
    }

    /**
     * Attaches a per-item updater listener to each leaf of one property that is a Bean.
     */
    private static final class SingleValueBinding implements Observer
    {
        private final Model model;
        private final Settings property;
        private final Updater updater;

        /**
         * Valid only between onItem and reset for the current item.
         */
        private WeakBindingListener listener;

        public SingleValueBinding(Model model, Updater updater, Settings property)
        {
            this.model = model;
            this.property = property;
            this.updater = updater;
        }

        public void onItem(Item item, Map map)
        {
            listener = new WeakBindingListener(updater, item, model, map);
        }

        public void onLeaf(Context context)
        {
            // property.equals is called on the bound property, so the leaf's property may be null
            // without error.
            if (property.equals(context.getProperty()) && context instanceof Bean)
            {
                ((Bean)context).addListener("value", listener);
            }
        }

        public void reset()
        {
            listener = null;
        }
    }

    /**
     * Collects, per item, the last source leaf and all target leaves. On reset it wires the
     * source's value changes to the targets.
     */
    private static final class ValueBinding implements Observer
    {
        private final List items;
        private final Object value;
        private final Settings property;
        private final Matcher matcher;
        private final boolean negate;

        /**
         * Last leaf seen with the source property, or null if the item has none.
         */
        private Context matched;

        ValueBinding(Object value, Settings property, Matcher matcher, boolean negate)
        {
            this.value = value;
            this.property = property;
            this.matcher = matcher;
            this.negate = negate;

            matched = null;
            items = new ArrayList();
        }

        public void onItem(Item item, Map index)
        {
        }

        public void onLeaf(Context context)
        {
            // The same leaf can be both the source and a target when the matcher accepts the
            // source property.
            if (property.equals(context.getProperty())) matched = context;
            if (matcher.matches(context.getProperty()))
            {
                items.add(context);
            }
        }

        public void reset()
        {
            // The listeners are wired before the per-item state is cleared, since clearing first
            // would leave nothing to bind.
            notifyMatches();
            matched = null;
            items.clear();
        }

        private void notifyMatches()
        {
            // Nothing is bound when the item has no source leaf that is a Bean, or when it has no
            // targets.
            if (!(matched instanceof Bean)) return;
            if (items.isEmpty()) return;

            final Bean source = (Bean)matched;

            // A synthetic event carrying the source's current value, with null as the old value.
            final PropertyChangeEvent evt = new PropertyChangeEvent(matched, "value", null, matched.getValue());

            for (Iterator i = items.iterator(); i.hasNext();)
            {
                final Context item = (Context)i.next();
                final PropertyChangeListener listener = new ValueChangeListener(item, value, negate);
                source.addListener("value", listener);
                // Firing the event at once gives each target its initial matched state before any
                // real change happens.
                listener.propertyChange(evt);
            }
        }
    }

    /**
     * Targets a set of leaves whose matched state follows a filter evaluated over the whole item.
     * It listens on every leaf the filter reads.
     */
    private static final class MultiBinding implements Observer
    {
        private final Collection items;
        private final List matches = new ArrayList();

        private final Set keys;
        private final Matcher matcher;
        private final Filter filter;
        private final boolean negate;

        private Item item;

        MultiBinding(Filter filter, boolean negate, Matcher matcher)
        {
            this.negate = negate;
            keys = new HashSet();
            this.filter = filter;
            // The set of properties read by the filter. It holds each property once, even when the
            // filter reads it in several places.
            filter.condition.collectProperties(keys);
            this.matcher = matcher;
            items = new ArrayList(5);
        }

        public void onItem(Item item, Map index)
        {
            this.item = item;
        }

        public void onLeaf(Context context)
        {
            if (keys.contains(context.getProperty()))
            {
                matches.add(context);
            }
            if (matcher.matches(context.getProperty()))
            {
                items.add(context);
            }
        }

        public void reset()
        {
            notifyIfComplete();
            matches.clear();
            items.clear();
            item = null;
        }

        // Binds only when a leaf was seen for every property the filter reads.
        private void notifyIfComplete()
        {
            // Leaves are counted, not distinct properties. A filter reading two properties needs
            // exactly two such leaves in the item.
            if (matches.size() == keys.size() && !items.isEmpty())
            {
                for (Iterator i = items.iterator(); i.hasNext();)
                {
                    final Context context = (Context)i.next();
                    // This binding is built with negate true, so !negate is false and the listener
                    // writes the filter result unchanged.
                    final WeakPairListener listener = new WeakPairListener(item, context, filter, !negate);
                    // One listener per target, registered on every key leaf that is a Bean. A
                    // change to any input re-evaluates the filter.
                    for (Iterator j = matches.iterator(); j.hasNext();)
                    {
                        final Object source = j.next();
                        if (source instanceof Bean)
                        {
                            ((Bean)source).addListener("value", listener);
                        }
                    }
                    // Sets the initial state immediately rather than waiting for the first change.
                    listener.refresh(item, context);
                }
            }
        }
    }

    /**
     * Re-evaluates the filter on the whole item after each value change of an input leaf and
     * stores the result on one target leaf.
     */
    private static final class WeakPairListener implements PropertyChangeListener
    {
        private final WeakReference valueRef;
        private final WeakReference itemRef;
        private final Filter filter;
        private final boolean negate;

        public WeakPairListener(Item item, Context context, Filter filter, boolean negate)
        {
            this.itemRef = new WeakReference(item);
            this.valueRef = new WeakReference(context);
            this.filter = filter;
            this.negate = negate;
        }

        public void propertyChange(PropertyChangeEvent e)
        {
            // Detaches only when the target leaf has been collected. If the item alone is gone,
            // the event is ignored.
            Context context = (Context)valueRef.get();
            if (context == null)
            {
                final Object source = e.getSource();
                if (source instanceof Bean)
                {
                    ((Bean)source).removeListener("value", this);
                }

                return;
            }

            final Item item = (Item)itemRef.get();
            if (item != null)
            {
                refresh(item, context);
            }
        }

        public void refresh(Item item, Context context)
        {
            final boolean result = filter.matches(item);
            context.setMatched(negate ? !result : result);
        }
    }

    private interface Matcher
    {
        boolean matches(Settings property);
    }

    /**
     * The target must be non-null. The public binding methods that build this matcher check for
     * null first.
     */
    private static final class EqualsMatcher implements Matcher
    {
        final Settings target;

        EqualsMatcher(Settings property)
        {
            this.target = property;
        }

        public boolean matches(Settings property)
        {
            return target.equals(property);
        }
    }

    /**
     * Delegates to the given predicate for each leaf's property.
     */
    private static final class TestMatcher implements Matcher
    {
        final Predicate test;

        TestMatcher(Predicate test)
        {
            this.test = test;
        }

        public boolean matches(Settings property)
        {
            return test.test(property);
        }
    }

    /**
     * Listens on every leaf the filter reads and calls the updater when the item starts matching.
     */
    private static final class CollectionBinding implements Observer
    {
        private final Model model;
        private final Filter filter;
        private final Updater updater;
        private final Set keys;

        private WeakFilterUpdater listener;
        private Item item;

        public void onItem(Item item, Map map)
        {
            this.item = item;
            // The listener records the filter's current result at construction, so only later
            // transitions trigger the updater.
            listener = new WeakFilterUpdater(model, item, filter, updater, map);
        }

        public CollectionBinding(Model model, Updater updater, Filter filter)
        {
            this.updater = updater;
            keys = new HashSet();
            this.filter = filter;
            this.model = model;
            filter.condition.collectProperties(keys);
        }

        public void onLeaf(Context context)
        {
            // Registered through the all-properties form, so any property event of such a leaf
            // re-evaluates the filter.
            if (keys.contains(context.getProperty()) && context instanceof Bean)
            {
                ((Bean)context).addListener(listener);
            }
        }

        public void reset()
        {
            // Needs onItem to have run for the current item, otherwise the listener is null.
            listener.refresh(item);
            item = null;
            listener = null;
        }
    }

    /**
     * Remembers the last filter result and calls the updater only on a false-to-true transition.
     */
    private static final class WeakFilterUpdater implements PropertyChangeListener
    {
        private final WeakReference itemRef;

        private final Filter filter;
        private final Updater updater;
        private final Map map;
        private Model model;

        private boolean matched;

        public WeakFilterUpdater(Model model, Item item, Filter filter, Updater updater, Map map)
        {
            this.model = model;
            this.map = map;
            itemRef = new WeakReference(item);
            this.filter = filter;
            this.updater = updater;

            matched = filter.matches(item);
        }

        public void propertyChange(PropertyChangeEvent e)
        {
            // Once the item has been collected, the listener removes itself from the bean that
            // raised the event.
            Item item = (Item)itemRef.get();
            if (item != null)
            {
                refresh(item);
                return;
            }

            final Object source = e.getSource();
            if (source instanceof Bean)
            {
                ((Bean)source).removeListener(this);
            }
        }

        public void refresh(Item item)
        {
            final boolean result = filter.matches(item);
            // With matched false, a change that makes the filter true calls the updater and stores
            // true. A further change that keeps it true does nothing. A change to false stores
            // false without calling the updater.
            if (result != matched)
            {
                if (result)
                    updater.update(model, item, map);

                matched = result;
            }
        }
    }
}
