/*
 * Generates and defines at runtime two classes in the HTTP client's internal package, so its
 * trusted body-subscriber interface can be implemented. One is a subclass of baseClass that also
 * implements that interface, and the other is a factory implementing TrustedBodySubscriber that
 * builds instances of it. createSubscriber checks the interface's shape, builds the bytes of both
 * classes with ASM, and lets the interface's module read the base class's module. It then defines
 * the subscriber before the factory in the interface's class loader and creates the factory
 * reflectively. The factory's method passes its arguments on to baseClass's first public
 * constructor.
 */
package com.zendeno.agent;

import com.zendeno.agent.probe.define.ClassDefiner;
import com.zendeno.agent.probe.logging.ProbeLogger;
import com.zendeno.agent.util.ModuleHelper;
import com.zendeno.agent.util.reflect.ReflectionUtil;

import java.lang.reflect.Constructor;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.util.Arrays;

import org.objectweb.asm.ClassWriter;
import org.objectweb.asm.MethodVisitor;
import org.objectweb.asm.Type;

public class TrustedSubscriberGenerator {
   private static final String SUBSCRIBER_NAME = "jdk/internal/net/http/__ZendeNoTrustedBodySubscriber";
   private static final String FACTORY_NAME = "jdk/internal/net/http/__ZendeNoTrustedBodySubscriberFactory";
   private static final String CONSTRUCTOR_NAME = "<init>";
   private static final String CONSTRUCTOR_DESC = "()V";
   private static final String OBJECT_CLASS = "java/lang/Object";
   private static final String NEEDS_EXECUTOR = "needsExecutor";

   /**
    * Logs and returns null when the type is not an interface, when it does not extend exactly
    * HttpResponse.BodySubscriber, or when it declares anything besides static methods and
    * needsExecutor(). It also returns null when any later step throws.
    */
   public static TrustedBodySubscriber createSubscriber(Class<?> subscriberInterface, Class<?> baseClass) {
      try {
         if (!subscriberInterface.isInterface()) {
            ProbeLogger.log("TrustedSubscriber is no interface");
            return null;
         } else {
            Class[] interfaces = subscriberInterface.getInterfaces();
            // Exactly one super-interface is accepted; an interface that also extends a second one
            // is rejected even when BodySubscriber is among them.
            if (interfaces.length == 1 && interfaces[0].getName().equals("java.net.http.HttpResponse$BodySubscriber")) {
               Method[] methods = subscriberInterface.getDeclaredMethods();
               Method[] candidates = methods;
               int count = methods.length;

               // only needsExecutor() may be declared besides static methods
               for(int i = 0; i < count; ++i) {
                  Method method = candidates[i];
                  // For example, an interface with a static helper plus boolean needsExecutor()
                  // passes, while one declaring needsExecutor(int) or a void needsExecutor() is
                  // rejected.
                  if (!Modifier.isStatic(method.getModifiers()) && (!method.getName().equals("needsExecutor") || method.getReturnType() != Boolean.TYPE || method.getParameterCount() != 0)) {
                     ProbeLogger.log("TrustedSubscriber methods unexpected: " + Arrays.toString(methods));
                     return null;
                  }
               }

               byte[] factoryBytes = generateFactoryClass(baseClass);
               byte[] subscriberBytes = generateSubscriberClass(subscriberInterface, baseClass);
               // Read access is added before defining, because the subclass is placed in the
               // interface's module and must link against baseClass's module.
               ModuleHelper.addReads(subscriberInterface.getModule(), baseClass.getModule());
               // The subscriber is defined first because the factory's code instantiates it. Both
               // use the interface's loader so they land in its package.
               ClassDefiner.defineClass("jdk/internal/net/http/__ZendeNoTrustedBodySubscriber".replace("/", "."), subscriberBytes, subscriberInterface.getClassLoader());
               Class factoryClass = ClassDefiner.defineClass("jdk/internal/net/http/__ZendeNoTrustedBodySubscriberFactory".replace("/", "."), factoryBytes, subscriberInterface.getClassLoader());
               // Made accessible before newInstance, because the factory lives in an internal
               // package.
               Constructor constructor = ReflectionUtil.makeAccessible(factoryClass.getConstructor());
               return (TrustedBodySubscriber)constructor.newInstance();
            } else {
               ProbeLogger.log("TrustedSubscriber interfaces unexpected: " + Arrays.toString(interfaces));
               return null;
            }
         }
      } catch (Throwable t) {
         ProbeLogger.log(t);
         return null;
      }
   }

   // subclass of the base class that implements the trusted interface by delegating needsExecutor()
   private static byte[] generateSubscriberClass(Class<?> subscriberInterface, Class<?> baseClass) {
      String interfaceName = Type.getInternalName(subscriberInterface);
      ClassWriter writer = new ClassWriter(1);
      writer.visit(49, 49, "jdk/internal/net/http/__ZendeNoTrustedBodySubscriber", (String)null, Type.getInternalName(baseClass), new String[]{interfaceName});
      writeConstructor(writer, baseClass);
      MethodVisitor visitor = writer.visitMethod(1, "needsExecutor", "()Z", (String)null, (String[])null);
      visitor.visitCode();
      visitor.visitVarInsn(25, 0);
      // The delegate field is referenced on the generated class itself, so it must be inherited
      // from baseClass with type BodySubscriber. It is cast to the interface before the call
      // because BodySubscriber does not declare needsExecutor().
      visitor.visitFieldInsn(180, "jdk/internal/net/http/__ZendeNoTrustedBodySubscriber", "delegate", "Ljava/net/http/HttpResponse$BodySubscriber;");
      visitor.visitTypeInsn(192, interfaceName);
      visitor.visitMethodInsn(185, interfaceName, "needsExecutor", "()Z", true);
      visitor.visitInsn(172);
      visitor.visitMaxs(0, 0);
      visitor.visitEnd();
      writer.visitEnd();
      return writer.toByteArray();
   }

   private static void writeConstructor(ClassWriter writer, Class<?> baseClass) {
      // Mirrors the first public constructor returned by getConstructors(). If baseClass has none,
      // the index throws, and createSubscriber catches that.
      Constructor constructor = baseClass.getConstructors()[0];
      Type type = Type.getType(constructor);
      String descriptor = type.getDescriptor();
      MethodVisitor visitor = writer.visitMethod(1, "<init>", descriptor, (String)null, (String[])null);
      visitor.visitCode();
      visitor.visitVarInsn(25, 0);
      int slot = 1;
      Type[] argumentTypes = type.getArgumentTypes();
      int count = argumentTypes.length;

      // Loads each parameter in order for the super constructor call. slot starts at 1, after
      // this, and grows by each type's size, so for (long, Object) the long is read from slot 1
      // and the Object from slot 3.
      for(int i = 0; i < count; ++i) {
         Type argumentType = argumentTypes[i];
         visitor.visitVarInsn(argumentType.getOpcode(21), slot);
         slot += argumentType.getSize();
      }

      // Passes the same descriptor to the base constructor, so the generated constructor takes
      // exactly that constructor's parameters.
      visitor.visitMethodInsn(183, Type.getInternalName(baseClass), "<init>", descriptor, false);
      visitor.visitInsn(177);
      visitor.visitMaxs(0, 0);
      visitor.visitEnd();
   }

   // factory whose single method creates the generated subscriber from its arguments
   private static byte[] generateFactoryClass(Class<?> baseClass) {
      ClassWriter writer = new ClassWriter(1);
      writer.visit(49, 49, "jdk/internal/net/http/__ZendeNoTrustedBodySubscriberFactory", (String)null, "java/lang/Object", new String[]{Type.getInternalName(TrustedBodySubscriber.class)});
      writeDefaultConstructor(writer);
      // The first declared method of TrustedBodySubscriber is taken as the one to implement, and
      // its name and descriptor are copied.
      Method factoryMethod = TrustedBodySubscriber.class.getDeclaredMethods()[0];
      Type methodType = Type.getType(factoryMethod);
      Constructor constructor = baseClass.getConstructors()[0];
      Type constructorType = Type.getType(constructor);
      MethodVisitor visitor = writer.visitMethod(1, factoryMethod.getName(), methodType.getDescriptor(), (String)null, (String[])null);
      visitor.visitCode();
      visitor.visitTypeInsn(187, "jdk/internal/net/http/__ZendeNoTrustedBodySubscriber");
      visitor.visitInsn(89);
      int slot = 1;
      Type[] methodArgumentTypes = methodType.getArgumentTypes();
      Type[] constructorArgumentTypes = constructorType.getArgumentTypes();

      // Parameters are matched by position with the base constructor's parameters. Where the
      // declared types differ, a cast to the constructor's type is inserted, so a factory
      // parameter typed Object can feed a constructor that expects a narrower type. The
      // constructor needs at least as many parameters as the method, or the array index throws.
      for(int i = 0; i < methodArgumentTypes.length; ++i) {
         visitor.visitVarInsn(methodArgumentTypes[i].getOpcode(21), slot);
         slot += methodArgumentTypes[i].getSize();
         if (!methodArgumentTypes[i].equals(constructorArgumentTypes[i])) {
            visitor.visitTypeInsn(192, constructorArgumentTypes[i].getInternalName());
         }
      }

      // Calls the generated subclass's constructor with the base constructor's descriptor, which
      // matches what writeConstructor declared.
      visitor.visitMethodInsn(183, "jdk/internal/net/http/__ZendeNoTrustedBodySubscriber", "<init>", constructorType.getDescriptor(), false);
      visitor.visitInsn(176);
      visitor.visitMaxs(0, 0);
      visitor.visitEnd();
      writer.visitEnd();
      return writer.toByteArray();
   }

   /**
    * A plain no-argument constructor that calls Object's, required by the reflective
    * getConstructor() call in createSubscriber.
    */
   private static void writeDefaultConstructor(ClassWriter writer) {
      MethodVisitor visitor = writer.visitMethod(1, "<init>", "()V", (String)null, (String[])null);
      visitor.visitCode();
      visitor.visitVarInsn(25, 0);
      visitor.visitMethodInsn(183, "java/lang/Object", "<init>", "()V", false);
      visitor.visitInsn(177);
      visitor.visitMaxs(0, 0);
      visitor.visitEnd();
   }
}
