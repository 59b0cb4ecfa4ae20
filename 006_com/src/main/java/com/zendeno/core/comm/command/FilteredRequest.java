/*
 * Call tree command that appends a name and a collection of int ids to whatever CallTreeCommand
 * writes. The constructor passes the fixed arguments true, null and null to the base. setIds can
 * replace the id collection at any point before write, and decoding is unsupported.
 */
package com.zendeno.core.comm.command;

import com.zendeno.agent.serial.DataReader;
import com.zendeno.agent.serial.DataWriter;

import java.io.IOException;
import java.util.Collection;
import java.util.Iterator;
import java.util.Set;

public class FilteredRequest extends CallTreeCommand {
   private String name;
   private Collection ids;

   public FilteredRequest(GroupingType type,Set threadIds,ThreadState state,String name,Collection ids) {
      super(true,type,threadIds,null,null,state);

      this.name = name;
      this.ids = ids;
   }

   public void setIds(Collection ids) {
      this.ids = ids;
   }

   @Override
   public void write(DataWriter out,int version) throws IOException {
      // Base fields go first, then the name, then the id count and the ids.
      super.write(out,version);

      out.writeUTF(this.name);

      // A null collection sends count 0, the same as an empty one.
      if(this.ids == null) {
         out.writeInt(0);
      } else {
         out.writeInt(this.ids.size());

         for(Iterator it = this.ids.iterator(); it.hasNext();) {
            // Each element must be an Integer; any other type throws ClassCastException after
            // earlier fields are already written.
            Integer id = (Integer)it.next();
            out.writeInt(id.intValue());
         }
      }
   }

   @Override
   public void read(DataReader in,int version) throws IOException {
      throw new UnsupportedOperationException();
   }
}
