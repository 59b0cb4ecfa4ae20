/*
 * Hands interception definitions to native agent code along with the reflective handles it needs
 * to read them. The static initializer binds this class's native methods. registerInterceptions
 * then resolves Field objects by name on InterceptionMethod and InterceptionDefinition, plus the
 * public getClassLoaderContextId method, and passes everything to registerInterceptions0 in one
 * call.
 */
package com.zendeno.agent;

import com.zendeno.agent.probe.structures.InterceptionMethod;
import com.zendeno.agent.util.InterceptionDefinition;
import com.zendeno.agent.util.LoaderContextType;

import java.lang.reflect.Field;
import java.lang.reflect.Method;

// This class name must not change!!
public class InterceptionRegistry
{
   static
   {
      try
      {
         // If binding fails, the throwable is only printed, so class initialization still
         // completes and the failure shows up later, when a native method here is called.
         NativeAgentMethods.register(InterceptionRegistry.class, 19);
      }
      catch (Throwable t)
      {
         t.printStackTrace();
      }
   }

   private static native void registerInterceptions0(InterceptionDefinition[] definitions, Field classField, Field nameField, Field definitionsField,
         Field timingField, Field waitForResultField, Field exitWrapperField, Field managerPointerGetterField, Field intercepterGetterField,
         Field fieldStorerField, Field globalMethodIdField, Field localFieldStorer, Field criterionField, Field instrumentField,
         Field autoInstrumentField, Class<InterceptionRegistry> interceptionRegistryClass, Method contextGetter);

   public static native void setCustomProbeLoader(ClassLoader loader);

   /**
    * Handed to the native side as the context getter, so its name, public static modifiers and
    * single InterceptionDefinition parameter must match the getMethod lookup below; returns 0 when
    * the definition has no loader context type.
    */
   public static int getClassLoaderContextId(InterceptionDefinition d)
   {
      LoaderContextType type = d.getLoaderContextType();
      if (type != null)
         return type.getId();
      else
         return 0;
   }

   public static void registerInterceptions(InterceptionDefinition[] definitions)
   {
      try
      {
         // Fields are looked up by their exact declared names, so renaming any of them throws here
         // before the native call, and then no definitions are registered.
         registerInterceptions0(definitions, InterceptionMethod.class.getDeclaredField("b"), InterceptionMethod.class.getDeclaredField("c"),
               InterceptionMethod.class.getDeclaredField("a"), InterceptionDefinition.class.getDeclaredField("S"),
               InterceptionDefinition.class.getDeclaredField("U"), InterceptionDefinition.class.getDeclaredField("T"),
               InterceptionDefinition.class.getDeclaredField("ac"), InterceptionDefinition.class.getDeclaredField("Z"),
               InterceptionDefinition.class.getDeclaredField("Y"), InterceptionDefinition.class.getDeclaredField("R"),
               InterceptionDefinition.class.getDeclaredField("V"), InterceptionDefinition.class.getDeclaredField("ad"),
               InterceptionDefinition.class.getDeclaredField("ae"), InterceptionDefinition.class.getDeclaredField("af"),
               InterceptionRegistry.class, InterceptionRegistry.class.getMethod("getClassLoaderContextId", InterceptionDefinition.class));
      }
      catch (NoSuchFieldException e)
      {
         e.printStackTrace();
      }
      catch (NoSuchMethodException e)
      {
         e.printStackTrace();
      }
   }
}
