/*
 * Builds a record reader from the class, instance and long readers defined here, and reads short
 * values directly from the file storage.
 */
package com.zendeno.core.session.load;

import com.zendeno.core.data2.RecordReaderBase;
import com.zendeno.core.data2.records.LongReaderBase;
import com.zendeno.core.fileaccess.FileAccess;

public class ProfileReader extends RecordReaderBase
{
   public ProfileReader()
   {
      super(new ObjectRecordReader(), new ArrayRecordReader(), new LongReaderBase());
   }

   protected short readShortValue(FileAccess storage)
   {
      return storage.readShort();
   }
}
