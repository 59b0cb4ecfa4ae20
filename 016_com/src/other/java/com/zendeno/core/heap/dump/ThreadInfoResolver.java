/*
 * Builds thread details from a heap snapshot. For the object at threadSerial it finds the name,
 * group and status fields declared by java.lang.Thread. When the thread has a holder field but
 * neither a group nor a status field, it follows holder into a java.lang.Thread$FieldHolder
 * object. It records the thread name and group name with the load context as an InstanceRecord and
 * returns the decoded status, or null when there is none. Field values are matched by position: an
 * index found in a class's field list is used to index getValues of the same object.
 */
package com.zendeno.core.heap.dump;

import com.zendeno.core.connection.command.HprofLoad;
import com.zendeno.core.dump.ArrayDump;
import com.zendeno.core.dump.ClassDesc;
import com.zendeno.core.dump.FieldInfo;
import com.zendeno.core.dump.HeapItemDump;
import com.zendeno.core.dump.InstanceDump;
import com.zendeno.core.dump.ThreadStatus;
import com.zendeno.core.hprof.HprofSnapshot;
import com.zendeno.core.util.collections.primitive.IdentitySet;
import com.zendeno.core.util.collections.primitive.IntKeyHashMap;

import java.io.IOException;
import java.util.Iterator;

public class ThreadInfoResolver {
   private final HprofSnapshot heap;
   private static final String UNKNOWN_GROUP = "<unknown group>";
   /**
    * Group names by group object index, including fallback names, so each group is resolved only
    * once per resolver.
    */
   private IdentitySet<String> groupNameCache = new IntKeyHashMap<>();

   public ThreadInfoResolver(HprofSnapshot heap) {
      this.heap = heap;
   }

   public ThreadStatus readThread(int threadSerial, long position) throws IOException {
      HeapItemDump ti = this.heap.getItem(threadSerial, true);
      // -1 means the field was not found, and the readers below treat it as absent.
      int nameIdx = -1;
      int statusIdx = -1;
      int groupIdx = -1;
      int fieldHolder = -1;
      if(ti.getClassDesc() != null) {
         for(int i = 0; i < ti.getClassDesc().getFields().size(); ++i) {
            FieldInfo field = (FieldInfo)ti.getClassDesc().getFields().get(i);
            ClassDesc fieldClass = field.getDeclaringClass();
            // Only fields declared by java.lang.Thread count, so same-named fields declared
            // elsewhere are ignored.
            if(fieldClass != null && "java.lang.Thread".equals(fieldClass.getName())) {
               if("name".equals(field.getName())) {
                  nameIdx = i;
               } else if("group".equals(field.getName())) {
                  groupIdx = i;
               } else if("threadStatus".equals(field.getName())) {
                  statusIdx = i;
               } else if("holder".equals(field.getName())) {
                  fieldHolder = i;
               }
            }
         }
      }

      // newer JDKs keep group and status in a separate field holder object
      HeapItemDump holderItem = ti;
      // Taken only when the holder field exists and neither group nor status was found on the
      // thread itself.
      if(fieldHolder > -1 && groupIdx == -1 && statusIdx == -1) {
         Object holderRef = ti.getValues().get(fieldHolder);
         if(holderRef instanceof Long) {
            // An index of -1 is treated as no object.
            int i = ((Long)holderRef).intValue();
            if(i != -1) {
               // From here on groupIdx and statusIdx index the holder's field list, which is why
               // holderItem, not ti, is read for them below.
               holderItem = this.heap.getItem(i, true);
               if(holderItem != null && holderItem.getClassDesc() != null) {
                  ClassDesc holderClass = holderItem.getClassDesc();

                  for(int j = 0; j < holderClass.getFields().size(); ++j) {
                     FieldInfo field = (FieldInfo)holderClass.getFields().get(j);
                     ClassDesc fieldClass = field.getDeclaringClass();
                     if(fieldClass != null && "java.lang.Thread$FieldHolder".equals(fieldClass.getName())) {
                        if("group".equals(field.getName())) {
                           groupIdx = j;
                        } else if("threadStatus".equals(field.getName())) {
                           statusIdx = j;
                        }
                     }
                  }
               }
            }
         }
      }

      // The name always comes from ti and the group from holderItem; position is passed through
      // unchanged.
      InstanceRecord record = new InstanceRecord(position, this.readThreadName(ti, nameIdx), this.readFieldString(holderItem, groupIdx), threadSerial);
      ((HprofLoad)this.heap.getContext()).addThread(record);
      if(statusIdx > -1) {
         Object field = holderItem.getValues().get(statusIdx);
         // Only an Integer value is decoded by ThreadStatus.fromValue; any other value leads to a
         // null result.
         if(field instanceof Integer) {
            return ThreadStatus.fromValue(((Integer)field).intValue());
         }
      }

      return null;
   }

   private String readFieldString(HeapItemDump teo, int idx) {
      try {
         // A missing field or holder gives an empty group name instead of null, and any error is
         // printed and also gives an empty string.
         if(idx <= -1 || teo == null) {
            return "";
         }

         String groupName = this.readGroupName(teo.getValues().get(idx));
         return groupName == null?"":groupName;
      } catch (Throwable e) {
         e.printStackTrace();
         return "";
      }
   }

   private String readGroupName(Object oid) throws IOException {
      if(oid instanceof Long) {
         int id = ((Long)oid).intValue();
         if(id != -1) {
            // A cache hit returns whatever an earlier call stored, which may be a fallback name.
            String cached = this.groupNameCache.get(id);
            if(cached != null) {
               return cached;
            }

            String name = UNKNOWN_GROUP;
            boolean noParent = false;
            HeapItemDump tg = this.heap.getItem(id, true);
            // Only instances whose class is exactly java.lang.ThreadGroup are inspected; any other
            // object keeps the unknown-group name.
            if(tg instanceof InstanceDump && tg.getClassDesc() != null && "java.lang.ThreadGroup".equals(tg.getClassDesc().getName())) {
               for(int i = 0; i < tg.getClassDesc().getFields().size(); ++i) {
                  FieldInfo field = (FieldInfo)tg.getClassDesc().getFields().get(i);
                  ClassDesc fieldClass = field.getDeclaringClass();
                  if(fieldClass != null && "java.lang.ThreadGroup".equals(fieldClass.getName()) && "name".equals(field.getName())) {
                     Object snid = tg.getValues().get(i);
                     if(snid instanceof Long) {
                        int sn = ((Long)snid).intValue();
                        if(sn != -1) {
                           // The name is looked up in the snapshot's string table by the string
                           // object's index.
                           String sName = this.heap.getStrings().getString(sn);
                           if(sName != null && sName != "[ERROR]") {
                              name = sName;
                           }
                           // Stops at the first name field with a non-null reference, so a parent
                           // field after it in the list is never checked.
                           break;
                        }
                     }
                  } else if(fieldClass != null && "java.lang.ThreadGroup".equals(fieldClass.getName()) && "parent".equals(field.getName())) {
                     Object pid = tg.getValues().get(i);
                     // A parent reference of -1 marks a group without a parent.
                     if(pid instanceof Long && ((Long)pid).intValue() == -1) {
                        noParent = true;
                     }
                  }
               }
            }

            // the root group has no parent
            if(noParent && name == UNKNOWN_GROUP) {
               // Only a parentless group without a readable name becomes "system"; a named root
               // keeps its own name.
               name = "system";
            }

            // Fallback names are cached too, so the group is not read again.
            this.groupNameCache.put(id, name);
            return name;
         }
      }

      // A non-Long value or -1 gives null, which readFieldString turns into an empty string.
      return null;
   }

   private String readThreadName(HeapItemDump ti, int fieldIdx) throws IOException {
      try {
         // Any missing or null name reference gives "<unknown>".
         if(fieldIdx <= -1) {
            return "<unknown>";
         } else {
            Object nameRef = ti.getValues().get(fieldIdx);
            if(!(nameRef instanceof Long)) {
               return "<unknown>";
            } else {
               int nameId = ((Long)nameRef).intValue();
               if(nameId == -1) {
                  return "<unknown>";
               } else {
                  HeapItemDump nameItem = this.heap.getItem(nameId, true);
                  // A name stored as an array is joined from its element values, for example chars
                  // 'm','a','i','n' give "main".
                  if(nameItem instanceof ArrayDump) {
                     StringBuilder builder = new StringBuilder();
                     Iterator iterator = nameItem.getValues().iterator();

                     while(iterator.hasNext()) {
                        Object ch = iterator.next();
                        builder.append(ch);
                     }

                     return builder.toString();
                  } else {
                     // A String instance is resolved through the snapshot's string table; any
                     // other object gives "<unknown>".
                     return !(nameItem instanceof InstanceDump) || nameItem.getClassDesc() == null || !"java.lang.String".equals(nameItem.getClassDesc().getName())?"<unknown>":this.heap.getStrings().getString(nameId);
                  }
               }
            }
         }
      } catch (Throwable e) {
         e.printStackTrace();
         return "<unknown>";
      }
   }
}
