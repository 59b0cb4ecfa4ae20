/*
 * Response that carries a count and a list of items plus two booleans. The last constructor
 * argument goes to the parent as its flag, and requestFlag is kept here and read through
 * isFlagged2.
 */
package com.zendeno.core.comm.c.request;

import java.util.List;

public class CountedListResponse extends FlaggedResponse
{

   private boolean flagged;

   private int count;

   private List items;

   public CountedListResponse(int messageId, boolean requestFlag, int count, List items, boolean flag)
   {
      super(messageId, flag);
      this.flagged = requestFlag;
      this.count = count;
      this.items = items;
   }

   public boolean isFlagged2()
   {
      return flagged;
   }

   public List getItems()
   {
      return items;
   }

   public int getCount()
   {
      return count;
   }

}
