/*
 * Describes a collection option by numeric id, two boolean states and a LoadState source;
 * AllocationRequest sends only the id.
 */
package com.zendeno.core.comm.message;

import com.zendeno.core.comm.messages.LoadState;

public interface CollectionConfig {

   public int getId();
   
   public boolean isFlagged();
   
   public boolean isEnabled();
   
   public LoadState getSource();
   
}
