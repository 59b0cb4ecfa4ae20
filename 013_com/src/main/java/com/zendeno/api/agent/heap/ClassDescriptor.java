package com.zendeno.api.agent.heap;

import java.util.List;

/**
 * Api class to represent classes in Java
 * 
 *
 */
public interface ClassDescriptor {

  /** 
   * Returns the id of the class
   * 
   * @return the id of the class
   */
  long id();

  /** 
   * Returns the display name of the class
   * 
   * @return the display name of the class
   */
  String displayName();

  /** 
   * Returns the type descriptor used by the JNI.
   * 
   * @return the type descriptor used by the JNI.
   */
  String descriptor();

  /** 
   * Returns <code>true</code> if the Class is an Object Array.
   * 
   * @return whether the Class is an Object Array
   */
  boolean isObjectArray();

  /** 
   * Returns <code>true</code> if the Class is an Primitive Array.
   * 
   * @return whether the Class is an Primitive Array
   */
  boolean isPrimitiveArray();

  /** 
   * Returns <code>true</code> if the class is a String.
   * 
   * @return whether the class is a String
   */
  boolean isString();

  /** 
   * Returns <code>true</code> if the class is a ClassObject.
   * 
   * @return whether the class is a ClassObject
   */
  boolean isClassObject();

  /** 
   * Returns <code>true</code> if the class is an Instance.
   * 
   * @return whether the class is an Instance
   */
  boolean isInstance();

  /** 
   * Returns the superclass of this class
   * 
   * @return the superclass of this class
   */
  ClassDescriptor superClass();

  /** 
   * Returns the names of the declared instance fields of this class.
   * 
   * @return the names of the declared instance fields of this class
   */
  List<String> declaredInstanceFields();

  /** 
   * Returns the names of all instance fields of this class. This includes the fields of the 
   * declared instance fields of this class and all it's super classes.
   * 
   * @return the names of all instance fields of this class.
   */
  List<String> allInstanceFields();

  /** 
   * Returns the names of all static fields of this class.
   * 
   * @return the names of all static fields of this class.
   */
  List<String> staticFields();
}
