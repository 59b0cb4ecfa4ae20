/*
 * Carries snapshot content together with the files of a directory. read consumes the ProfilingData
 * fields, then a version int and length-prefixed UTF-8 content. write does not call super.write
 * and emits a longer layout: an enabled flag and, when enabled, the version, content, name, the
 * directory's files, the compressed flag and optional settings. Content must be set before an
 * enabled message is written.
 */
package com.zendeno.core.comm.command;

import com.zendeno.agent.serial.DataReader;
import com.zendeno.agent.serial.DataWriter;
import com.zendeno.core.comm.response.ProfilingData;
import com.zendeno.agent.util.JavaVersion;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;

public class SnapshotFilesMessage extends ProfilingData {
   /**
    * Defaults to true, so a message from the no-argument constructor writes its full payload.
    */
   private boolean enabled = true;
   private String content;
   private int version;
   private File directory;
   private String name;
   private SettingsRequest settings;
   private boolean compressed;

   public SnapshotFilesMessage() {
   }

   public SnapshotFilesMessage(boolean enabled) {
      this.enabled = enabled;
   }

   @Override
   public boolean isCacheable() {
      return false;
   }

   @Override
   public boolean isBlocking() {
      return false;
   }

   @Override
   public void read(DataReader in,int protocolVersion) throws IOException {
      super.read(in,protocolVersion);

      this.version = in.readInt();
      // The length prefix read from the stream sizes the byte buffer, which is then decoded as
      // UTF-8.
      int length = in.readInt();
      byte b[] = new byte[length];
      in.readFully(b);
      content = new String(b,"UTF-8");
   }

   @Override
   public synchronized void write(DataWriter out,int protocolVersion) throws IOException {
      out.writeBoolean(enabled);

      if(enabled) {
         out.writeInt(version);
         // Content is sent as a byte count followed by its raw UTF-8 bytes; null content throws
         // NullPointerException here.
         byte b[] = content.getBytes("UTF-8");
         out.writeInt(b.length);
         out.write(b);
         out.writeUTF(name);

         // A missing directory, or a path that is not a directory, sends a file count of 0.
         if(directory == null || !directory.isDirectory()) {
            out.writeInt(0);
         } else {
            File files[] = directory.listFiles();

            // listFiles returns null when the directory cannot be listed, which is also sent as
            // count 0.
            if(files == null) {
               out.writeInt(0);
            } else {
               out.writeInt(files.length);

               for(File file : files) {
                  out.writeUTF(file.getName());

                  // Each entry sends its name and an int length. Only regular files send their
                  // bytes after the length; subdirectories send 0 and are not descended into.
                  if(file.isFile()) {
                     out.writeInt((int)file.length());

                     // The file is handed to JavaVersion.copyStream with out as the target, then
                     // closed.
                     FileInputStream fileIn = new FileInputStream(file);
                     JavaVersion.copyStream(fileIn,out);
                     fileIn.close();
                  } else {
                     out.writeInt(0);
                  }
               }
            }
         }

         out.writeBoolean(compressed);

         // A presence boolean comes before the embedded settings, so the reader can tell whether a
         // SettingsRequest record follows.
         if(settings != null) {
            out.writeBoolean(true);
            settings.write(out,protocolVersion);
         } else {
            out.writeBoolean(false);
         }
      }
   }

   public void setContent(String content) {
      this.content = content;
   }

   public String getContent() {
      return content;
   }

   public int getVersion() {
      return version;
   }

   public void setVersion(int version) {
      this.version = version;
   }

   public void setName(String name) {
      this.name = name;
   }

   public void setDirectory(File directory) {
      this.directory = directory;
   }

   public void setSettings(SettingsRequest settings) {
      this.settings = settings;
   }

   public SettingsRequest getSettings() {
      return this.settings;
   }

   public void setCompressed(boolean compressed) {
      this.compressed = compressed;
   }

   public boolean isCompressed() {
      return this.compressed;
   }
}
