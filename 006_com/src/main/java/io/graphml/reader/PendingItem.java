package io.graphml.reader;

import graph.transform.NumberUtil;

/**
 * An simple implementation that contains all relevant information
 * to be applied during parsing.
 */
final class PendingItem implements Comparable {

  private final GraphMLParser parser;
  /** The actual handler of the item (part of key template)*/
  private final TemplateInfo handler;
  
  /** The id to retrieve all values for the binded key */
  private final String id;
  
  /** The index of insertion */
  private final int index;
  
  /** @return the handler of this item */
  public TemplateInfo getHandler() {
    return handler;
  }
  
  public String getId() { return id;}

  /** The index of insertion */
  public int getIndex() {
    return index;
  }
  
  /**
   * Create a new instance of a PendingItem
   * 
   * @param handler  the handler
   * @param index    the index
   */
  public PendingItem(final GraphMLParser theParser, final TemplateInfo handler, final String theId, final int index) {
    this.parser = theParser;
    this.handler = handler;
    this.index = index;
    this.id = theId; 
  }       
  /**
   * @param o another PendingItem
   * @return <0 if the value of this is less than the specified object's.
   *         0 if they are the same. 
   *         >0 if this is greater than the specified object's.
   */
  public int compareTo(final Object o) {
    // Types are compared by identity before falling back to compareTo.
    if (handler.getType() == ((PendingItem)o).handler.getType()) 
      return NumberUtil.compare(index, ((PendingItem)o).getIndex());    
    return handler.getType().compareTo(((PendingItem)o).handler.getType());
  }
}
