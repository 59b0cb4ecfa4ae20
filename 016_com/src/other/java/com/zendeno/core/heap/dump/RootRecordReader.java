/*
 * Reads one GC root record: a one-byte root type, mapped by toRootType to a FieldKind, then the
 * object id, then a tail that depends on the kind. The switch in read consumes exactly the tail
 * bytes for each kind, so the cache ends where the next record begins. It stores the thread serial
 * and frame number where present.
 */
package com.zendeno.core.heap.dump;

import com.zendeno.core.dump.FieldKind;
import com.zendeno.core.io.DumpWriter;
import com.zendeno.core.io.HeapRecord;
import com.zendeno.core.io.data.DumpCache;

import java.io.IOException;

public class RootRecordReader extends HeapRecord {
   public RootRecordReader() {
   }

   @Override
   public void read(DumpWriter w) throws IOException {
      DumpCache cache = w.getCache();
      this.kind = toRootType(cache.readUnsignedByte());
      this.objectId = cache.readId();
      switch(this.kind) {
      case JNI_GLOBAL:
         // The trailing id is skipped, not stored.
         cache.skipBytes(cache.getIdSize());
         return;
      case JAVA_FRAME:
      case JNI_LOCAL:
         this.threadSerial = cache.readInt();
         this.frameNumber = cache.readInt();
         return;
      case STICKY_CLASS:
      case MONITOR_USED:
      case UNKNOWN:
         return;
      case NATIVE_STACK:
      case THREAD_BLOCK:
         this.threadSerial = cache.readInt();
         return;
      case THREAD_OBJECT:
         this.threadSerial = cache.readInt();
         // The second int is read and dropped.
         cache.readInt();
         return;
      default:
         throw new RuntimeException("unknown root type" + this.kind);
      }
   }

   private static FieldKind toRootType(int root) {
      // Several raw codes map to the same kind, and unlisted codes throw a RuntimeException out of
      // read.
      switch(root) {
      case 1:
         return FieldKind.JNI_GLOBAL;
      case 2:
      case 142:
         return FieldKind.JNI_LOCAL;
      case 3:
         return FieldKind.JAVA_FRAME;
      case 4:
         return FieldKind.NATIVE_STACK;
      case 5:
         return FieldKind.STICKY_CLASS;
      case 6:
         return FieldKind.THREAD_BLOCK;
      case 7:
         return FieldKind.MONITOR_USED;
      case 8:
         return FieldKind.THREAD_OBJECT;
      // These codes have no tail bytes, because read returns for UNKNOWN right after the object
      // id.
      case 137:
      case 138:
      case 139:
      case 140:
      case 141:
      case 255:
         return FieldKind.UNKNOWN;
      default:
         throw new RuntimeException("root type not found " + root);
      }
   }
}
