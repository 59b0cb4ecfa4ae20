package com.zendeno.agent.probe.embedded.impl;

import com.zendeno.agent.probe.custom.ProbeLoader;

import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Method;
import java.util.Arrays;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Map;

import org.objectweb.asm.ClassReader;
import org.objectweb.asm.ClassVisitor;
import org.objectweb.asm.MethodVisitor;
import org.objectweb.asm.Opcodes;
import org.objectweb.asm.Type;

/**
 * Extracts methods in the order in which they appear in the class file.
 */
public class MethodOrderReader extends ClassVisitor
{
  /**
   * Return the declared methods of a class, sorted in the order
   * in which they appear in the class file.
   *
   * @param probeClass the class whose members should be returned in class file order
   * @return the declared methods in class file order
   */
  public static Method[] getMethodsInClassOrder(Class<?> probeClass)
  {
    Method[] result = probeClass.getDeclaredMethods();

    InputStream in = ProbeLoader.openClassStream(probeClass);
    if (in == null)
    {
      System.err.println("ZendeNo> Warning: Could not get class file of " + probeClass.toString());
      return result;
    }

    try
    {
      MethodOrderReader visitor = new MethodOrderReader();
      ClassReader cr = new ClassReader(in);
      // Only method names and descriptors are needed, so code, debug information and frames are
      // skipped.
      cr.accept(visitor, ClassReader.SKIP_DEBUG | ClassReader.SKIP_CODE | ClassReader.SKIP_FRAMES);
      visitor.sortByClassOrder(result);
    }
    catch (Throwable e)
    {
      System.err.println("ZendeNo> Error reading class " + probeClass.toString() + ": " + e.toString());
    }
    finally
    {
      try
      {
        in.close();
      }
      catch (IOException e)
      {
        System.err.println("ZendeNo> Error reading class " + probeClass.toString() + ": " + e.toString());
      }
    }

    // When reading fails, the methods come back in reflection order, which is unspecified.
    return result;
  }

  private final Map<String, Integer> methodIndex = new HashMap<String, Integer>();
  private int counter;

  public MethodOrderReader()
  {
    super(Opcodes.ASM6);
  }

  public MethodVisitor visitMethod(int access, String name, String desc, String signature, String[] exceptions)
  {
    // The key is the name plus the descriptor, because overloads share a name.
    methodIndex.put(name + desc, counter++);
    return null;
  }

  private void sortByClassOrder(Method[] methods)
  {
    Arrays.sort(methods, new Comparator() {
      public int compareByOrder(Method method1, Method method2)
      {
        // Subtracting the indices cannot overflow, since they are small and never negative. A
        // method not found in the class file gets 0 and sorts first.
        return indexOf(method1) - indexOf(method2);
      }

      public int compare(Object o1, Object o2)
      {
        return compareByOrder((Method) o1, (Method) o2);
      }
    });
  }

  private int indexOf(Method m)
  {
    String key = m.getName() + Type.getMethodDescriptor(m);
    Integer index = methodIndex.get(key);
    return index == null ? 0 : index;
  }
}
