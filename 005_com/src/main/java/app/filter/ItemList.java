package app.filter;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * A mutable list of weakly referenced <code>Item</code>s.
 */
class ItemList {

  /**
   * Items
   */
  private List refs;

  /**
   * Listeners notified when items are added or removed.
   */
  private List listeners;

  /**
   * Holder of the itemlist.
   */
  private Object owner;

  /**
   * Creates a new empty ItemList object.
   */
  public ItemList(Object pOwner) {
    this(pOwner, 0);
  }

  /**
   * Creates new empty ItemList object.
   */
  public ItemList(Object pOwner, int pCapacity) {
    refs = new ArrayList(pCapacity);
    listeners = new ArrayList();
    owner = pOwner;
  }

  /**
   * Checks, if an item is already in the list. add the item to the list.
   */
  public Item addItem(Item pItem) {
    if (pItem == null) {
      return pItem;
    }


    // Duplicates are found by identity, not equals, and adding an existing item fires no event.
    for (Iterator i = refs.iterator(); i.hasNext();) {
      if (pItem == ((WeakReference) i.next()).get()) {
        return pItem;
      }
    }

    // Only weak references are held, so an item can vanish from the list once nothing else refers
    // to it; no event is fired for that.
    refs.add(new WeakReference(pItem));
    notifyAdded(pItem);
    return pItem;
  }

  /**
   * Removes an item from the list.
   */
  public void removeItem(Item pItem) {
    if (pItem == null) {
      return;
    }
    for (Iterator i = refs.iterator(); i.hasNext();) {
      if (pItem == ((WeakReference) i.next()).get()) {
        // Only the first match is removed; notification happens only when something was actually
        // removed.
        i.remove();
        notifyRemoved(pItem);
        return;
      }
    }
  }

  /**
   * Gets all items as a List.
   */
  public List getItems() {
    ArrayList list = new ArrayList(refs.size());

    for (Iterator i = refs.iterator(); i.hasNext();) {
      Object item = ((WeakReference) i.next()).get();

      // Cleared references are pruned while reading, so getItems and forEachItem also shrink the
      // list.
      if (item == null) {
        i.remove();
      }
      else {
        list.add(item);
      }
    }

    return list;
  }

  /**
   * Adds a listener to observe item list changed events.
   */
  public void addListener(Item.ItemListener pL) {
    listeners.add(pL);
  }

  /**
   * Removes a listener.
   */
  public void removeListener(Item.ItemListener pL) {
    listeners.remove(pL);
  }

  /**
   * Visits all Item objects in this manager
   */
  void forEachItem(Visitor pVisitor) {
    List copy = new ArrayList(refs.size());
    for (Iterator i = refs.iterator(); i.hasNext();) {
      Item item = (Item) ((WeakReference) i.next()).get();

      if (item != null) {
        copy.add(item);
      }
      else {
        i.remove();
      }
    }

    // actual visiting
    for (int i = 0; i < copy.size(); i++) {
      pVisitor.visit((Item) copy.get(i));
    }
  }

  /**
   * Visitor to go over items in the itemlist.
   */
  static interface Visitor {

    /**
     * Called for each item.
     */
    void visit(Item pItem);
  }

  /**
   * Notifies all observers that an item was added.
   */
  private void notifyAdded(Item pItem) {
    if (!listeners.isEmpty()) {
      // Listeners are copied to an array first so a listener can add or remove listeners during
      // notification.
      Item.ItemListener[] enums = new Item.ItemListener[listeners.size()];
      listeners.toArray(enums);

      Item.ItemEvent e = new Item.ItemEvent(owner, pItem);
      for (int i = 0; i < enums.length; i++) {
        enums[i].itemAdded(e);
      }
    }
  }

  /**
   * Notifies all observers that an item was removed.
   */
  private void notifyRemoved(Item pItem) {
    if (!listeners.isEmpty()) {
      Item.ItemListener[] enums = new Item.ItemListener[listeners.size()];
      listeners.toArray(enums);

      Item.ItemEvent e = new Item.ItemEvent(owner, pItem);
      for (int i = 0; i < enums.length; i++) {
        enums[i].itemRemoved(e);
      }
    }
  }
}
