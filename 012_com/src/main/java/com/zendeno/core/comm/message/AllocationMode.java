/*
 * Lists three allocation-recording modes as a class on the library Enum_ base, each with a numeric
 * id and a display label. fromId maps an id back to its constant. The static block registers the
 * constants with Enum_ so that valueOf works by name.
 */
package com.zendeno.core.comm.message;

@SuppressWarnings("all")
public final class AllocationMode extends net.sf.retrotranslator.runtime.java.lang.Enum_<AllocationMode> {
   /**
    * Ids start at 1 and differ from the ordinal: LIVE_ONLY has ordinal 0 and id 1.
    */
   public static final AllocationMode LIVE_ONLY = new AllocationMode("LIVE_ONLY", 0, 1, "Live objects");

   public static final AllocationMode LIVE_AND_GCED_WO_CLASS_RES = new AllocationMode("LIVE_AND_GCED_WO_CLASS_RES", 1, 2,
         "Live and GCed objects without class-resolution");

   public static final AllocationMode LIVE_AND_GCED = new AllocationMode("LIVE_AND_GCED", 2, 3, "Live and GCed objects");

   private int id;
   private String label;

   private static final com.zendeno.core.comm.message.AllocationMode[] constants = { LIVE_ONLY, LIVE_AND_GCED_WO_CLASS_RES, LIVE_AND_GCED };

   public static final com.zendeno.core.comm.message.AllocationMode[] values() {
      try {
         return (com.zendeno.core.comm.message.AllocationMode[]) constants.clone();
      } catch (Throwable t) {
         throw rethrow(t);
      }
   }

   public static com.zendeno.core.comm.message.AllocationMode valueOf(String s) {
      java.lang.Class localEnum = enumClass;
      if (localEnum == null) {
         localEnum = new AllocationMode[0].getClass().getComponentType();
         enumClass = localEnum;
      }
      return (AllocationMode) net.sf.retrotranslator.runtime.java.lang.Enum_.valueOf(localEnum, s);
   }

   /**
    * Scans values() in order. An id with no match, such as 0 or 4, raises AssertionError instead
    * of returning null, so callers must pass 1, 2 or 3.
    */
   public static com.zendeno.core.comm.message.AllocationMode fromId(int id) {
      com.zendeno.core.comm.message.AllocationMode[] allEnumValues = values();
      for (com.zendeno.core.comm.message.AllocationMode mode : allEnumValues) {
         if (mode.getId() == id)
            return mode;
      }

      throw new AssertionError("no alloc tree collection type with id " + id + " found");
   }

   /**
    * s and n are the constant name and ordinal handed to Enum_; i and str become the id and the
    * label.
    */
   private AllocationMode(java.lang.String s, int n, int i, String str) {
      super(s, n);
      id = i;
      label = str;
   }

   public int getId() {
      return id;
   }

   public String toString() {
      return label;
   }

   /**
    * Throws the given throwable unchanged without declaring it; the return type only allows the
    * throw rethrow(t) form.
    */
   private static <T extends Throwable> RuntimeException rethrow(Throwable t) throws T {
      throw (T) t;
   }

   /* synthetic */ static java.lang.Class enumClass;

   static {
      java.lang.Class localEnum = enumClass;
      if (localEnum == null) {
         localEnum = new AllocationMode[0].getClass().getComponentType();
         enumClass = localEnum;
      }
      // This runs after all constants and the constants array are set, and registers them so that
      // Enum_.valueOf can resolve names.
      net.sf.retrotranslator.runtime.java.lang.Enum_.setEnumConstants(localEnum, values());
   }
}
