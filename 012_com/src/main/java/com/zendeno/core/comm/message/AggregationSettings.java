/*
 * Defines four aggregation levels (method, class, package, component) as a class on the library
 * Enum_ base, each with a numeric code, a display label and a lookup key. The static block
 * registers the constants with Enum_ so that valueOf can resolve them by name. BaseRequest writes
 * the code to the stream, and fromKey resolves the key through the ScopeOption contract.
 */
package com.zendeno.core.comm.message;

@SuppressWarnings("all")
public final class AggregationSettings extends net.sf.retrotranslator.runtime.java.lang.Enum_<AggregationSettings> implements ScopeOption {
   public static final AggregationSettings METHOD = new AggregationSettings("METHOD", 0, 0, "Methods ", "method");

   public static final AggregationSettings CLASS = new AggregationSettings("CLASS", 1, 1, "Classes ", "class");

   public static final AggregationSettings PACKAGE = new AggregationSettings("PACKAGE", 2, 2, "Packages ", "package");

   public static final AggregationSettings J2EE_COMPONENTS = new AggregationSettings("J2EE_COMPONENTS", 3, 3, "J2EE Components ", "component");

   /**
    * Constants in declaration order; values() returns a clone of this array, so callers cannot
    * reorder it.
    */
   private static final com.zendeno.core.comm.message.AggregationSettings[] values = { METHOD, CLASS, PACKAGE, J2EE_COMPONENTS };

   private int code;
   private String label;
   private String key;

   /**
    * Every constant except METHOD, in declaration order, as returned by getSubset.
    */
   private static final com.zendeno.core.comm.message.AggregationSettings[] subset = { CLASS, PACKAGE, J2EE_COMPONENTS };

   public static final com.zendeno.core.comm.message.AggregationSettings[] values() {
      try {
         return (com.zendeno.core.comm.message.AggregationSettings[]) values.clone();
      } catch (Throwable t) {
         // Cloning an array does not throw a checked exception, and rethrow passes any throwable
         // on unchanged.
         throw rethrow(t);
      }
   }

   public static com.zendeno.core.comm.message.AggregationSettings valueOf(String s) {
      // enumClass is filled lazily here and in the static block; the component type of an empty
      // array is this class itself.
      java.lang.Class localEnum = enumClass;
      if (localEnum == null) {
         localEnum = new AggregationSettings[0].getClass().getComponentType();
         enumClass = localEnum;
      }
      return (AggregationSettings) net.sf.retrotranslator.runtime.java.lang.Enum_.valueOf(localEnum, s);
   }

   public static com.zendeno.core.comm.message.AggregationSettings[] getSubset() {
      return subset;
   }

   /**
    * A null key falls back to METHOD, a known key returns its constant, and an unknown key returns
    * null. For example, fromKey("package") gives PACKAGE and fromKey("pkg") gives null, because
    * equals matches exactly and is case-sensitive.
    */
   public static com.zendeno.core.comm.message.AggregationSettings fromKey(String key) {
      if (key == null)
         return METHOD;
      com.zendeno.core.comm.message.AggregationSettings[] allEnumValues = values();
      for (com.zendeno.core.comm.message.AggregationSettings setting : allEnumValues) {
         if (setting.getKey().equals(key))
            return setting;
      }
      return null;
   }

   private AggregationSettings(java.lang.String s, int n, int code, String label, String key) {
      super(s, n);
      this.code = code;
      this.label = label;
      this.key = key;
   }

   public int getCode() {
      return code;
   }

   public String getLabel() {
      return label;
   }

   public String getKey() {
      return key;
   }

   /**
    * Returns the label with its trailing space, such as "Classes ", not the constant name.
    */
   public String toString() {
      return label;
   }

   /**
    * The cast to an unchecked type parameter means no checked exception has to be declared, so the
    * original throwable is thrown as is. The RuntimeException return type only lets callers write
    * throw rethrow(t).
    */
   private static <T extends Throwable> RuntimeException rethrow(Throwable t) throws T {
      throw (T) t;
   }

   /* synthetic */ static java.lang.Class enumClass;

   static {
      java.lang.Class localEnum = enumClass;
      if (localEnum == null) {
         localEnum = new AggregationSettings[0].getClass().getComponentType();
         enumClass = localEnum;
      }
      // This must run after the constants and the values array exist; the registration is what
      // lets Enum_.valueOf find constants by name.
      net.sf.retrotranslator.runtime.java.lang.Enum_.setEnumConstants(localEnum, values());
   }
}
