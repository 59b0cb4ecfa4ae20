/*
 * Reads one GC root sub-record: the tag byte becomes a HeapTag kind, then the object id follows,
 * then a kind-specific number of trailing bytes is skipped so the reader lands on the next
 * sub-record.
 */
package com.zendeno.core.objects;

import com.zendeno.core.analysis.HeapAnalysis;
import com.zendeno.core.analysis.HeapRecord;
import com.zendeno.core.analysis.io.HeapDataReader;
import com.zendeno.core.heap.HeapTag;

import java.io.IOException;

public class GcRootRecord
  extends HeapRecord
{
  public void readRoot(HeapAnalysis aAnalysis)
      throws IOException
  {
    HeapDataReader reader = aAnalysis.getObjectStore();
    kind = toRootType(reader.readUnsignedByte());
    id = reader.readId();
    reader.skipBytes(rootSize(reader));
  }

  /**
   * Bytes after the id: none for sticky class, monitor and unknown; one id for JNI global; 8 for
   * Java frame and JNI local; 4 for native stack and thread block. Other kinds throw.
   */
  private int rootSize(HeapDataReader aReader)
  {
    switch (kind)
    {
      case STICKY_CLASS:
      case MONITOR_USED:
      case UNKNOWN:
        return 0;
      case JNI_GLOBAL:
        return aReader.getIdSize();
      case JAVA_FRAME:
      case JNI_LOCAL:
        return 4 + 4;
      case NATIVE_STACK:
      case THREAD_BLOCK:
        return 4;
      default:
        throw new RuntimeException("unknown root type" + kind);
    }
  }

  /**
   * Accepts 255, 1 to 8 and 137 to 142. Codes 3 and 8 both give JAVA_FRAME, 2 and 142 both give
   * JNI_LOCAL, and 137 to 141 give UNKNOWN, so nothing follows their id. Any other code throws.
   */
  private static HeapTag toRootType(int aType)
  {
    switch (aType)
    {
      case 255:
        return HeapTag.UNKNOWN;
      case 1:
        return HeapTag.JNI_GLOBAL;
      case 2:
        return HeapTag.JNI_LOCAL;
      case 3:
        return HeapTag.JAVA_FRAME;
      case 4:
        return HeapTag.NATIVE_STACK;
      case 5:
        return HeapTag.STICKY_CLASS;
      case 6:
        return HeapTag.THREAD_BLOCK;
      case 7:
        return HeapTag.MONITOR_USED;
      case 8:
        return HeapTag.JAVA_FRAME;

      case 137:
      case 138:
      case 139:
      case 140:
      case 141:
        return HeapTag.UNKNOWN;
      case 142:
        return HeapTag.JNI_LOCAL;

    default:
      throw new RuntimeException("root type not found " + aType);
    }
  }
}
