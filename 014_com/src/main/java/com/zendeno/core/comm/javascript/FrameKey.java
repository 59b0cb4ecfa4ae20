/*
 * Identifies a tree frame by name, source and optional key/value attributes, and serves as a child
 * key in the call tree. Its equals and hashCode therefore decide when two headers share a node. It
 * writes itself to a DataOutput as name, source, attribute count and key/value pairs, and the
 * DataInput constructor reads the same layout back. toString builds a display form once and caches
 * it until setAttributes replaces the attributes.
 */
package com.zendeno.core.comm.javascript;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;
import java.util.Arrays;

public class FrameKey {
   private String name;
   private String source;
   /**
    * Null when no attributes were set or read; getAttributes hides this behind the shared empty
    * array.
    */
   private Attribute2[] attributes;
   private static final Attribute2[] NO_ATTRIBUTES = new Attribute2[0];
   /**
    * Display text built by toString; not part of equality, and cleared whenever the attributes
    * change.
    */
   private transient String cachedText;

   public FrameKey(String name, String source) {
      this.name = name;
      this.source = source;
   }

   public FrameKey(DataInput in, int version) throws IOException {
      this.name = in.readUTF();
      this.source = in.readUTF();
      int attributeCount = in.readInt();
      // A count of zero leaves attributes null.
      if (attributeCount > 0) {
         attributes = new Attribute2[attributeCount];
         for (int i = 0; i < attributeCount; i++) {
            String key = in.readUTF();
            String value = in.readUTF();
            attributes[i] = new Attribute2(key, value);
         }
      }
   }

   public void setAttributes(Attribute2[] attributes) {
      this.attributes = attributes;
      this.cachedText = null;
   }

   public Attribute2[] getAttributes() {
      return attributes == null ? NO_ATTRIBUTES : attributes;
   }

   public String getName() {
      return name;
   }

   public String getSource() {
      return source;
   }

   public void write(DataOutput out) throws IOException {
      // writeUTF limits each string to 65535 encoded bytes and throws beyond that; name and source
      // must be non-null.
      out.writeUTF(name);
      out.writeUTF(source);
      if (attributes == null) {
         out.writeInt(0);
      }
      else {
         out.writeInt(attributes.length);
         for (Attribute2 attribute : attributes) {
            out.writeUTF(attribute.getKey());
            out.writeUTF(attribute.getValue());
         }
      }
   }

   @Override public String toString() {
      // Example: name click, source BUTTON and one attribute id=ok render as click on <button>
      // [id: 'ok']. An empty source adds no "on" part.
      if (cachedText == null) {
         StringBuilder str = new StringBuilder(name);
         if (!source.isEmpty()) {
            str.append(" on <").append(source.toLowerCase()).append(">");
         }
         if (attributes != null && attributes.length > 0) {
            str.append(" [");
            for (int i = 0; i < attributes.length; i++) {
               str.append(attributes[i]);
               if (i < attributes.length - 1) {
                  str.append(", ");
               }
            }
            str.append("]");
         }
         cachedText = str.toString();
      }
      return cachedText;
   }

   @Override public boolean equals(Object o) {
      if (this == o) return true;
      if (o == null || getClass() != o.getClass()) return false;

      FrameKey frameKey = (FrameKey)o;

      if (!name.equals(frameKey.name)) return false;
      if (source != null ? !source.equals(frameKey.source) : frameKey.source != null)
         return false;
      // Attribute order matters, since Arrays.equals compares element by element.
      if (attributes != null ? !Arrays.equals(attributes, frameKey.attributes) : frameKey.attributes != null)
         return false;

      return true;
   }

   @Override public int hashCode() {
      int result = name.hashCode();
      result = 31 * result + (source != null ? source.hashCode() : 0);
      result = 31 * result + (attributes != null ? Arrays.hashCode(attributes) : 0);
      return result;
   }

   /**
    * One header attribute. key must be non-null because equals and hashCode dereference it; value
    * may be null.
    */
   public static class Attribute2 {
      private String key;
      private String value;

      public Attribute2(String key, String value) {
         this.key = key;
         this.value = value;
      }

      public String getKey() {
         return key;
      }

      public String getValue() {
         return value;
      }

      @Override public String toString() {
         return key + ": '" + value + "'";
      }

      @Override public boolean equals(Object o) {
         if (this == o) return true;
         if (o == null || getClass() != o.getClass()) return false;

         Attribute2 that = (Attribute2)o;

         if (!key.equals(that.key)) return false;
         if (value != null ? !value.equals(that.value) : that.value != null)
            return false;

         return true;
      }

      @Override public int hashCode() {
         int result = key.hashCode();
         result = 31 * result + (value != null ? value.hashCode() : 0);
         return result;
      }
   }
}
