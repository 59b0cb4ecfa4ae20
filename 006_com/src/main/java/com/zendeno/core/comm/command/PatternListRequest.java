/*
 * Sends a list of name patterns as a count followed by each pattern, adding a wildcard to any
 * non-empty pattern that has none. Decoding is unsupported.
 */
package com.zendeno.core.comm.command;

import com.zendeno.agent.serial.DataReader;
import com.zendeno.agent.serial.DataWriter;
import com.zendeno.agent.serial.Message;

import java.io.IOException;
import java.util.Iterator;
import java.util.List;

public class PatternListRequest implements Message {
   private List patterns;

   public PatternListRequest(List patterns) {
      this.patterns = patterns;
   }

   @Override
   public void read(DataReader in,int version) throws IOException {
      throw new UnsupportedOperationException();
   }

   @Override
   public synchronized void write(DataWriter out,int version) throws IOException {
      // A null list sends count 0.
      if(this.patterns == null) {
         out.writeInt(0);
      } else {
         out.writeInt(this.patterns.size());

         for(Iterator it = this.patterns.iterator(); it.hasNext();) {
            // Elements must be Strings, or the cast throws ClassCastException.
            String s = (String)it.next();

            // Empty strings pass through unchanged. A pattern without * or ? gains a trailing *,
            // so "com.acme" becomes "com.acme*" while "com.*.Util" stays as is; the list itself is
            // not modified.
            if(s.length() > 0) {
               if(!s.contains("*") && !s.contains("?")) {
                  s += "*";
               }
            }

            out.writeUTF(s);
         }
      }
   }
}
