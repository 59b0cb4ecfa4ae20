/*
 * Serializes a file-transfer command that carries a numeric file id and a path, and on output can
 * also carry a name and the listing and contents of a directory. readBody consumes the base
 * fields, then the id and a length-prefixed UTF-8 path. writeBody starts with the includeFiles
 * flag and writes nothing more when it is false. Otherwise it writes the id, the path, the name
 * and every entry of the directory set through setDirectory. readBody does not read the leading
 * flag, the name or the directory entries that writeBody emits.
 */
package com.zendeno.core.comm.commands;

import com.zendeno.agent.util.CommandReader;
import com.zendeno.core.util.fileio.FileUtils;
import com.zendeno.core.comm.CommandWriter;
import com.zendeno.core.comm.data.AgentCommand;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;

public class FileTransferCommand extends AgentCommand {
   
   private boolean includeFiles;
   private String path;
   private int fileId;
   private File directory;
   private String name;
   
   public FileTransferCommand() {
      this.includeFiles = true;
   }
   
   public FileTransferCommand(boolean includeFiles) {
      this.includeFiles = includeFiles;
   }
   
   public boolean isRetransmittable() {
      return false;
   }
   
   public boolean isCancelable() {
      return false;
   }
   
   public void readBody(CommandReader reader) throws IOException {
      super.read(reader);
      fileId = reader.readInt();
      int pathLength = reader.readInt();
      // A negative length is rejected before any buffer is allocated. A length of 0 skips the read
      // loop and yields an empty path.
      if (pathLength < 0) {
         throw new IOException("invalid path length " + pathLength);
      }
      path = new String(readBytes(reader, pathLength), "UTF-8");
   }
   
   /**
    * Reads exactly length bytes in chunks of at most 8192, so a large declared length is not
    * allocated in one step. For example, 20000 is read as 8192, 8192 and 3616 bytes.
    */
   private static byte[] readBytes(CommandReader reader, int length) throws IOException {
      ByteArrayOutputStream out = new ByteArrayOutputStream(Math.min(length, 8192));
      int remaining = length;
      while (remaining > 0) {
         byte[] chunk = new byte[Math.min(remaining, 8192)];
         reader.readFully(chunk);
         out.write(chunk, 0, chunk.length);
         remaining -= chunk.length;
      }
      return out.toByteArray();
   }
   
   /**
    * The whole body is written while holding this instance's lock. If includeFiles is false, the
    * boolean is the only thing written.
    */
   public synchronized void writeBody(CommandWriter writer) throws IOException {
      writer.writeBoolean(includeFiles);
      if (includeFiles) {
         writer.writeInt(fileId);
         // The prefix is the UTF-8 byte count rather than the character count, because readBody
         // reads that many bytes before decoding.
         byte[] bytes = path.getBytes("UTF-8");
         writer.writeInt(bytes.length);
         writer.write(bytes);
         writer.writeUTF(name);
         File[] files;
         
         // each entry: name, length and content; directories are sent with length 0
         if (directory != null && directory.isDirectory() && (files = directory.listFiles()) != null) {
            // A null directory, a plain file, or a null from listFiles all take the else branch,
            // which writes a count of 0 so the receiver sees an empty listing.
            writer.writeInt(files.length);
            
            for (File file : files) {
               writer.writeUTF(file.getName());
               if (file.isFile()) {
                  // The length goes ahead of the content so the receiver knows how many bytes
                  // follow. A subdirectory entry gets length 0 and no content.
                  writer.writeInt((int)file.length());
                  FileInputStream stream = new FileInputStream(file);
                  FileUtils.copyStream(new DataInputStream(stream), writer, file.length());
                  stream.close();
               } else {
                  writer.writeInt(0);
               }
            }
         } else {
            writer.writeInt(0);
         }
      }
   }
   
   public void setPath(String path) {
      this.path = path;
   }
   
   public String getPath() {
      return path;
   }
   
   public int getFileId() {
      return fileId;
   }
   
   public void setFileId(int fileId) {
      this.fileId = fileId;
   }
   
   public void setName(String name) {
      this.name = name;
   }
   
   public void setDirectory(File directory) {
      this.directory = directory;
   }
}
