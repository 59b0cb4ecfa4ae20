/*
 * Defines the kinds of reference that can hold a heap object, each with a numeric id, a display
 * name, a short name, a description, an HTML detail text and a StyledText label built from the
 * name. Predicate methods group the kinds through switch lists, and resolveTarget finds the class
 * that a reference points into. describeTarget turns a kind plus a class id, an owner id and a
 * field index into display text, looking up classes, methods and threads through the resolvers it
 * is given. The NodeRecord overloads only unpack a record into those three values.
 * fillBaseAttributes and fillCountedAttributes write that text, a count and a size into a string
 * map.
 */
package com.zendeno.core.heap;

import com.zendeno.api.platform.util.SignatureParser;
import com.zendeno.core.CoreMessages;
import com.zendeno.core.model.MethodDescriptor2;
import com.zendeno.core.model.ThreadRecord;
import com.zendeno.core.source.BlockResolver;
import com.zendeno.core.source.data.ClassLookup;
import com.zendeno.core.source.data.EntryResolver;
import com.zendeno.core.source.data.MethodTable;
import com.zendeno.core.source.data.nodes.NodeRecord;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * Enum that encodes the reference type of an object reference. All constants
 * have a name and an id.
 */
public enum ReferenceType
{
   /**
    * Goes through the five-argument constructor with a null short name and empty description and
    * detail.
    */
   UNKNOWN(51, CoreMessages.getString("reference.type.unknown"), null, "", ""),
   JNI_GLOBAL(52, CoreMessages.getString("reference.type.jni.global"), "JNI global", CoreMessages.getString("reference.type.description.global"),
         CoreMessages.text("reference.type.jni.global", "Native JNI code has created a <b>long-lived reference</b> that prevents the object from being garbage collected." +
                 "Global JNI references must be freed explicitly.<p>No further localization is possible.</p>")),
   JNI_LOCAL(53, CoreMessages.getString("reference.type.jni.local"), "JNI local", CoreMessages.getString("reference.type.description.local"),
         CoreMessages.text("reference.type.jni.local", "Native JNI code has created a <b>short-lived reference</b> that prevents the object from being garbage collected." +
                 "Local JNI references are automatically deleted when their creating stack frame returns.<p>No further localization is possible.</p>")),
   JAVA_FRAME(54, CoreMessages.getString("reference.type.java.frame"), CoreMessages.getString("reference.type.description.frame"),
         CoreMessages.text("reference.type.java.frame",
               "An object that is used in an active stack frame cannot be garbage collected. Stack frames can be active " +
                 "permanently if a method calls never returns.<p>The thread and the method name of the stack frame are specified.</p>")),
   NATIVE_STACK(55, CoreMessages.getString("reference.type.native.stack"), CoreMessages.getString("reference.type.description.native.stack"),
         CoreMessages.text("reference.type.native.stack", "The JVM maintains native stacks that can hold references to Java objects and prevent them from " +
                 "being garbage collected.<p>The thread name is specified.</p>")),
   STICKY_CLASS(56, CoreMessages.getString("reference.type.sticky.class"), CoreMessages.getString("reference.type.description.sticky.class"), CoreMessages.text("reference.type.sticky.class",
         "A sticky class is a class that the JVM will not garbage collect under any circumstance. For " +
           "example, classes from the boot class path are sticky classes.")),
   THREAD_BLOCK(57, CoreMessages.getString("reference.type.thread.block"), CoreMessages.getString("reference.type.description.thread.block"), CoreMessages.text("reference.type.thread.block",
         "A thread is waiting to enter the monitor of the referenced object.<p>The thread name is also specified.</p>")),
   MONITOR_USED(58, CoreMessages.getString("reference.type.monitor.used"), CoreMessages.getString("reference.type.description.monitor.used"), CoreMessages.text("reference.type.monitor.used",
         "A synchronized block is using the monitor of the object, so it cannot be garbage collected.")),
   CONSTANT(59, CoreMessages.getString("reference.type.constant"), CoreMessages.getString("reference.type.description.constant"), CoreMessages.text("reference.type.constant",
         "The constant pool of a class is a section of the class file defining constants that are used by the bytecode. " +
           "It can contain references to certain objects like <tt>java.lang.String</tt> or <tt>java.lang.Class</tt> objects.")),
   STATIC_FIELD(60, CoreMessages.getString("reference.type.static.field"), CoreMessages.getString("reference.type.description.static.field"), CoreMessages.text("reference.type.static.field",
         "The reference from a static field of a class prevents the object from being garbage collected.")),
   INSTANCE_FIELD(61, CoreMessages.getString("reference.type.instance.field"), CoreMessages.getString("reference.type.description.instance.field"), CoreMessages.text("reference.type.instance.field",
         "The reference from a instance field of an object prevents the object from being garbage collected.")),
   OBJECT_ARRAY_CONTENT(62, CoreMessages.getString("reference.type.object.array.content"), CoreMessages.getString("reference.type.description.object.array.content"),
         CoreMessages.text("reference.type.array.content", "An array element is set to the object and in this way prevents the object from being garbage collected.")),
   CLASS_LOADER(63, CoreMessages.getString("reference.type.class.loader"), CoreMessages.getString("reference.type.description.class.loader"), CoreMessages.text("reference.type.class.loader",
         "A class loader references all its loaded classes. In that way, they cannot be garbage collected " +
           "separately, but only together with their class loader.")),
   INTERFACES(64, CoreMessages.getString("reference.type.interfaces"), "interface", CoreMessages.getString("reference.type.description.interfaces"),
       CoreMessages.text("reference.type.interfaces","When a class implements an interface, the interface cannot be garbage collected.")),
   THREAD_OBJECT(65, CoreMessages.getString("reference.type.thread.object"), CoreMessages.getString("reference.type.description.thread.object"),
       CoreMessages.text("reference.type.thread.object", "Live threads cannot be garbage collected. The thread name is specified.")),
   /**
    * Ids are not contiguous: 51 to 65, then 100, 200 to 202 and 300 to 305. fromId searches by
    * value, so the gaps do not matter.
    */
   SUPERCLASS(100, CoreMessages.getString("reference.type.superclass"), CoreMessages.getString("reference.type.description.superclass"),
       CoreMessages.text("reference.type.superclass", "If a class is derived from another class, the super class cannot be garbage collected.")),
   COLLECTION_CONTENT(200, CoreMessages.getString("reference.type.collection.content"), "collection", CoreMessages.getString("reference.type.description.collection.content"),
         CoreMessages.text("reference.type.collection.content",
       "ZendeNo shortens the internal reference structure of standard collections in the <tt>java.util</tt> " +
           "package to help you interpret relationships on the heap. This reference type means that the object " +
           "is held by a standard collection that is derived from <tt>java.util.Collection</tt>.")),
   MAP_KEY(201, CoreMessages.getString("reference.type.map.key"), CoreMessages.getString("reference.type.description.map.key"),
       CoreMessages.text("reference.type.map.key", "ZendeNo shortens the internal reference structure of standard maps in the <tt>java.util</tt> " +
           "package to help you interpret relationships on the heap. This reference type means that the object " +
           "is a <b> key in a map</b> that is derived from <tt>java.util.Map</tt>.")),
   MAP_VALUE(202, CoreMessages.getString("reference.type.map.value"), CoreMessages.getString("reference.type.description.map.value"),
       CoreMessages.text("reference.type.map.value", "ZendeNo shortens the internal reference structure of standard maps in the <tt>java.util</tt> " +
           "package to help you interpret relationships on the heap. This reference type means that the object " +
           "is a <b>value in a map</b> that is derived from <tt>java.util.Map</tt>.")),
   INSTANCE_OF_CLASS(300, CoreMessages.getString("reference.type.instance.of.class"), CoreMessages.getString("reference.type.description.instance.of.class"),
       CoreMessages.text("reference.type.instance.of.class", "Any instance of class prevents its class from being garbage collected")),
   /**
    * Two-argument constants leave the short name, description and detail null, so callers of those
    * getters must handle null.
    */
   AGGREGATED_INSTANCE(301, CoreMessages.getString("reference.type.aggregated.instances")),
   AGGREGATED_CLASS(302, CoreMessages.getString("reference.type.aggregated.class")),
   AGGREGATED_CLASS_RECURSIVE(303, CoreMessages.getString("reference.type.aggregated.class.recursive")),
   DOMINATOR_ROOT(304, CoreMessages.getString("reference.type.dominator.root")),
   OBJECTS_IN_SET(305, CoreMessages.getString("reference.type.objects.in.set")),
   ;

   private final int id;
   private final String shortName;
   private final String description;
   private final String detail;
   /**
    * This is the text from CoreMessages, not the constant identifier. toString, fromName and the
    * label all use it.
    */
   private final String name;
   private final StyledText label;

   /**
    * Returns a ReferenceType instance based on its id.
    * @param id the id
    * @return the mapped ReferenceType instance
    * @throws AssertionError if no ReferenceType instance with the given id exists.
    */
   public static ReferenceType fromId(int id)
   {
      // Scans every constant linearly. An unknown id throws AssertionError instead of returning
      // null, so callers need no null check but must pass a known id.
      for(ReferenceType rt : ReferenceType.values())
         if(rt.getId() == id)
            return rt;
      throw new AssertionError("no reference type with id " + id + " found");
   }


   public static ReferenceType fromName(String name)
   {
      // Compares against the display text from CoreMessages, not the identifier such as
      // "STATIC_FIELD". No match throws AssertionError.
      for(ReferenceType rt : ReferenceType.values())
         if(rt.name.equals(name))
            return rt;
      throw new AssertionError("no reference type with name " + name + " found");
   }


   public static String threadName(long threadId, BlockResolver resolver)
   {
      // Returns empty text for id 0 or a missing resolver, and "<system thread>" when the resolver
      // knows no thread for the id.
      if(threadId == 0 || resolver == null)
         return "";
      else
      {
         ThreadRecord desc = resolver.resolveBlock(threadId);
         return desc == null? "<system thread>": desc.getThreadName();
      }
   }

   private static String threadLabel(long threadId, BlockResolver resolver)
   {
      // Adds the "of " prefix only for a non-zero id. For example, id 0 gives "", and plainLabel
      // then prints the bare name.
      return (threadId == 0? "": "of ") + threadName(threadId, resolver);
   }

   public static String className(long classId, EntryResolver entryResolver)
   {
      return classNameOr(classId, entryResolver, "<invalid type>");
   }

   public static String classNameOr(long classId, EntryResolver entryResolver, String defaultString)
   {
      // Id 0 yields the supplied default. Any other id goes to classDisplayName, which returns
      // "<unknown class>" rather than the default when the class cannot be resolved.
      if(classId != 0)
         return classDisplayName(classId, entryResolver);
      else
         return defaultString;
   }

   private static String classDisplayName(long classId, EntryResolver entryResolver)
   {
      // A null resolver is treated the same as an unknown class.
      ClassDescriptor2 classDesc = entryResolver == null? null: entryResolver.getClassDesc(classId);
      if(classDesc == null)
         return "<unknown class>";
      return classDesc.getDisplayName();
   }

   /**
    * Joins "of <thread>" and "in <method>" with a single space and omits either part when it is
    * empty. For example, thread main plus a resolvable method gives "of main in <method text>",
    * and ids of 0 on both sides give "".
    */
   private static String ownerAndLocation(long methodId, long threadId, MethodTable methodResolver,
      BlockResolver blockResolver)
   {
      StringBuilder sb = new StringBuilder();
      if(threadId != 0)
         sb.append("of ").append(threadName(threadId, blockResolver));
      String call = methodName(methodId, methodResolver);
      if(sb.length() > 0 && call.length() > 0)
         sb.append(' ');
      if(call.length() > 0)
         sb.append("in ").append(call);
      return sb.toString();
   }

   /**
    * Builds plain text and markup in step. With attributes, the markup gets "{text:attrs}", so
    * ("size", "bold") adds "size" to plain and "{size:bold}" to markup. With null attributes, the
    * text is added to both unchanged.
    */
   private static void appendSegment(String text, StringBuffer plain, StringBuffer markup, String markupAttrs)
   {
      plain.append(text);
      if(markupAttrs != null)
         markup.append('{');
      markup.append(text);
      if(markupAttrs != null)
      {
         markup.append(':');
         markup.append(markupAttrs);
         markup.append('}');
      }
   }

   private static String methodName(long methodId, MethodTable methodTable)
   {
      // Returns empty text when the id is 0, the table is absent or the call is not found.
      // Otherwise it joins the declaring class name, a dot, the method name and the verbose
      // argument list from SignatureParser, and drops the class prefix when the declaring class is
      // null.
      if(methodId == 0 || methodTable == null)
         return "";
      else
      {
         MethodDescriptor2 ci = methodTable.findCall(methodId);
         return ci == null? "": (ci.getDeclaringClass() == null? "": ci.getDeclaringClass().getName() + ".") +
            ci.getMethodName() + SignatureParser.getVerboseArguments(ci.getMethodSignature());
      }
   }

   /**
    * Label-only constants: everything except id, name and label stays null.
    */
   ReferenceType(int id, String name)
   {
       this(id, name, null, null, null);
   }

   ReferenceType(int id, String name, String shortName, String shortDescription)
   {
      // Passes name twice, so the short name equals the name. The parameters called shortName and
      // shortDescription therefore end up in description and detail. For example, JAVA_FRAME gets
      // its description key as description and its HTML text as detail.
      this(id, name, name, shortName, shortDescription);
   }

   ReferenceType(int id, String name, String shortName, String shortDescription, String detailDescription)
   {
      this.id = id;
      this.name = name;
      this.shortName = shortName;
      this.description = shortDescription;
      this.detail = detailDescription;
      // The label is built once here and is returned by every describeTarget branch that falls
      // back to getLabel.
      this.label = new StyledText(name);
   }

   public String getShortName()
   {
      return shortName;
   }

   public String getDescription()
   {
      return description;
   }

   public String getDetail()
   {
      return detail;
   }

   public int getId()
   {
      return id;
   }

   public StyledText getLabel()
   {
      return label;
   }

   public boolean isAggregated()
   {
      // True only for the five constants with ids 301 to 305.
      switch(this)
      {
         case AGGREGATED_INSTANCE:
         case AGGREGATED_CLASS:
         case AGGREGATED_CLASS_RECURSIVE:
         case DOMINATOR_ROOT:
         case OBJECTS_IN_SET:
            return true;
         default:
            return false;
      }
   }

   public boolean isGcRoot()
   {
      // Includes UNKNOWN and DOMINATOR_ROOT alongside the JVM root kinds. isReferencing falls back
      // to this list.
      switch(this)
      {
         case UNKNOWN:
         case JNI_GLOBAL:
         case JNI_LOCAL:
         case JAVA_FRAME:
         case NATIVE_STACK:
         case STICKY_CLASS:
         case THREAD_BLOCK:
         case MONITOR_USED:
         case THREAD_OBJECT:
         case DOMINATOR_ROOT:
            return true;
         default:
            return false;
      }
   }

   /**
    * True if this type refers to a class from which the target object is held, except for INSTANCE_OF_CLASS
    * @return true if this type refers to the target object
    */
   public boolean isClassHeld()
   {
      switch(this)
      {
         case CONSTANT:
         case STATIC_FIELD:
         case CLASS_LOADER:
         case AGGREGATED_CLASS:
            return true;
         default:
            return false;
      }
   }

   public boolean isReferencing()
   {
      // With the fallback to isGcRoot, every constant declared here yields true. A new constant
      // yields true only if it is added to one of the two lists.
      switch(this)
      {
         case CONSTANT:
         case STATIC_FIELD:
         case INSTANCE_FIELD:
         case OBJECT_ARRAY_CONTENT:
         case CLASS_LOADER:
         case INTERFACES:
         case SUPERCLASS:
         case COLLECTION_CONTENT:
         case MAP_KEY:
         case MAP_VALUE:
         case INSTANCE_OF_CLASS:
         case AGGREGATED_INSTANCE:
         case AGGREGATED_CLASS:
         case AGGREGATED_CLASS_RECURSIVE:
         case OBJECTS_IN_SET:
            return true;
         default:
            return isGcRoot();
      }
   }

   public boolean isCollectionEntry()
   {
      // describeTarget checks this before its switch, so these three kinds always render as the
      // bold name alone, whatever ids are passed.
      switch(this)
      {
         case COLLECTION_CONTENT:
         case MAP_KEY:
         case MAP_VALUE:
            return true;
         default:
            return false;
      }
   }

   public boolean isClassLevel()
   {
      // Differs from isNamedReference only by leaving out INSTANCE_FIELD. INSTANCE_OF_CLASS and
      // OBJECTS_IN_SET are in neither list.
      switch(this)
      {
         case CONSTANT:
         case STATIC_FIELD:
         case CLASS_LOADER:
         case INTERFACES:
         case SUPERCLASS:
         case AGGREGATED_INSTANCE:
         case AGGREGATED_CLASS:
         case AGGREGATED_CLASS_RECURSIVE:
            return true;
         default:
            return false;
      }
   }

   public boolean isNamedReference()
   {
      switch(this)
      {
         case CONSTANT:
         case STATIC_FIELD:
         case INSTANCE_FIELD:
         case CLASS_LOADER:
         case INTERFACES:
         case SUPERCLASS:
         case AGGREGATED_INSTANCE:
         case AGGREGATED_CLASS:
         case AGGREGATED_CLASS_RECURSIVE:
            return true;
         default:
            return false;
      }
   }

   /**
    * True if class reference has strong semantic
    * 
    * @return true if reference is a class reference and semantic is holding
    */
   public boolean isStrongFromClass()
   {
      // The same set as isClassHeld, plus INTERFACES and SUPERCLASS.
      switch(this)
      {
         case CONSTANT:
         case STATIC_FIELD:
         case CLASS_LOADER:
         case INTERFACES:
         case SUPERCLASS:
         case AGGREGATED_CLASS:
            return true;
         default:
            return false;
      }
   }

   public boolean isThreadRelated()
   {
      // Of these, JNI_LOCAL, JAVA_FRAME and THREAD_OBJECT are described through ownerAndLocation,
      // and NATIVE_STACK through threadLabel.
      switch(this)
      {
         case JNI_LOCAL:
         case JAVA_FRAME:
         case NATIVE_STACK:
         case THREAD_OBJECT:
            return true;
         default:
            return false;
      }
   }

   @Override
   public String toString()
   {
      // Returns the display name, which plainLabel, describeField and fillBaseAttributes use as
      // the leading text or the referenceType value.
      return name;
   }

   public boolean isField()
   {
      // fillBaseAttributes uses this to emit referenceName for both field kinds even when the
      // description equals the name.
      switch(this)
      {
         case STATIC_FIELD:
         case INSTANCE_FIELD:
            return true;
         default:
            return false;
      }
   }

   /**
    * Returns the referrent
    *
    * @param nodeRecord the node directly referencing
    * @param lookup the class lookup
    * @return the referent (the referrent class if this is a node-based reference type)
    */
   public ClassDescriptor2 resolveTarget(NodeRecord nodeRecord, ClassLookup lookup)
   {
      // The record's target id serves as the class id. Its owner id is not used here.
      return resolveTarget(nodeRecord.getTargetId(), nodeRecord.getFieldIndex(), lookup);
   }
   /**
    * Returns the referrent
    *
    * @param classId the referring class id or 0
    * @param fieldIndex the index of the field
    * @param lookup the class lookup
    * @return the referent (the referrent class if this is a node-based reference type)
    */
   public ClassDescriptor2 resolveTarget(long classId, int fieldIndex, ClassLookup lookup)
   {
      // Class-based kinds return the class for classId directly. INSTANCE_FIELD returns the class
      // that declares the field, which can be an ancestor of classId. Every other kind returns
      // null.
      switch(this)
      {
         case CONSTANT:
         case STATIC_FIELD:
         case OBJECT_ARRAY_CONTENT:
         case CLASS_LOADER:
         case INTERFACES:
         case SUPERCLASS:
         case INSTANCE_OF_CLASS:
         case AGGREGATED_INSTANCE:
         case AGGREGATED_CLASS:
         case AGGREGATED_CLASS_RECURSIVE:
            return lookup.getClassDesc(classId);
         case INSTANCE_FIELD:
            // Id 0 means there is no owning class, so no lookup is made and null is returned.
            ClassDescriptor2 classDesc = (classId == 0? null: lookup.getClassDesc(classId));
            if(classDesc == null)
               return null;
            else
            {
               ArrayList fieldInfos = classDesc.getInstanceFields();
               // fieldIndex must lie within the instance field list, since ArrayList.get throws
               // IndexOutOfBoundsException otherwise. A class without field metadata resolves to
               // itself.
               if(fieldInfos != null)
                  return ((FieldInfo)fieldInfos.get(fieldIndex)).getDeclaringClass();
               else
                  return classDesc;
            }
         default:
             return null;
      }
   }

   public StyledText describe(NodeRecord n, EntryResolver entryResolver, MethodTable methodResolver,
      BlockResolver blockResolver)
   {
      return describeTarget(n.getTargetId(), n.getOwnerId(), n.getFieldIndex(), entryResolver, methodResolver, blockResolver);
   }

   public StyledText describeTarget(long classId, long ownerId, int fieldIndex, EntryResolver entryResolver,
       MethodTable methodResolver, BlockResolver blockResolver)
   {
      // Collection kinds skip the switch: the plain text is the name and the markup is
      // "{name:bold}".
      if(isCollectionEntry())
         return new StyledText(toString(), "{" + this + ":bold}");
      switch(this)
      {
         case JNI_LOCAL:
         case JAVA_FRAME:
         case THREAD_OBJECT:
            // For these kinds, ownerId is read as the method id and classId as the thread id. For
            // example, both ids at 0 leave just the name.
            return plainLabel(ownerAndLocation(ownerId, classId, methodResolver, blockResolver));
         case NATIVE_STACK:
         case THREAD_BLOCK:
                // classId carries the thread id here, so 0 gives the bare name.
                return plainLabel(threadLabel(classId, blockResolver));
         case CONSTANT:
         {
            // Id 0 puts "<invalid type>" into the message.
            String className = className(classId, entryResolver);
            return plainLabel(CoreMessages.getString("of.class.0.label", new Object[]{className}));
         }
         case STATIC_FIELD:
            return describeField(classId, fieldIndex, true, entryResolver);
         case INSTANCE_FIELD:
            return describeField(classId, fieldIndex, false, entryResolver);
         case OBJECT_ARRAY_CONTENT:
         {
            // The empty default means an array with class id 0 shows only the name, without the
            // "of class" message.
            String className = classNameOr(classId, entryResolver, "");
            return plainLabel(className.length() > 0? CoreMessages.getString("of.class.0.label", new Object[]{className}): "");
         }
         case CLASS_LOADER:
         case INTERFACES:
         case SUPERCLASS:
         case AGGREGATED_CLASS:
            return plainLabel(className(classId, entryResolver));
         case INSTANCE_OF_CLASS:
            // Falls back to the bare label only when classId is 0 or the display name is empty. An
            // unresolvable class still gives "instance of <unknown class>".
            if(classId != 0)
            {
                String className = classNameOr(classId, entryResolver, "");
                if(className.length() > 0)
                    return new StyledText("instance of " + className, "instance of {" + className + ":bold}");
            }
            return getLabel();
         case AGGREGATED_INSTANCE:
         case AGGREGATED_CLASS_RECURSIVE:
         {
            String className = className(classId, entryResolver);
            // The plain text comes from the of.class.0.label message, while the markup is built
            // directly as "of {name:bold}".
            return new StyledText(CoreMessages.getString("of.class.0.label", new Object[]{className}), "of {" + className + ":bold}");
         }
         default:
            // UNKNOWN, JNI_GLOBAL, STICKY_CLASS, MONITOR_USED, DOMINATOR_ROOT and OBJECTS_IN_SET
            // reach this branch and show the bare label.
            return getLabel();
      }
   }

    /**
     * For STATIC_FIELD with classId naming Foo, and index 1 naming field cache declared in Base,
     * the plain text is the name, " cache of Foo", then " (" plus the declared-by message and ")".
     * The markup holds "{cache:bold}" and wraps the parenthesized part with the f:(128,128,128)
     * attribute.
     */
    private StyledText describeField(long classId, int fieldIndex, boolean isStatic, EntryResolver entryResolver)
    {
       ClassDescriptor2 classDesc = entryResolver == null? null: entryResolver.getClassDesc(classId);
       // A missing resolver or an unknown class gives fallback text without the field name.
       if(classDesc == null)
          return new StyledText("<unknown class>");
       List fieldInfos  = isStatic? classDesc.getStaticFields(): classDesc.getInstanceFields();
       // Without field metadata, only the class is named, with a "class " prefix for statics.
       if(fieldInfos == null)
          return new StyledText((isStatic? "class ": "") + "reference of " + classDesc.getDisplayName());
       // An out-of-range index is reported in the text instead of reaching List.get.
       if(fieldIndex < 0 || fieldIndex >= fieldInfos.size())
          return new StyledText("<unknown field> " + " of " + classDesc.getDisplayName());
       FieldInfo fieldInfo = (FieldInfo)fieldInfos.get(fieldIndex);
       StringBuffer plain = new StringBuffer();
       StringBuffer markup = new StringBuffer();
       appendSegment(toString(), plain, markup, null);
       appendSegment(" ", plain, markup, null);
       appendSegment(fieldInfo.getName(), plain, markup, "bold");
       appendSegment(" of ", plain, markup, null);
       appendSegment(classDesc.getDisplayName(), plain, markup, null);
       ClassDescriptor2 declaringClassDesc = fieldInfo.getDeclaringClass();
       // The declared-by suffix appears only when the field's declaring class id differs from
       // classId, meaning the field is inherited.
       if(classId != declaringClassDesc.getId())
       {
          appendSegment(" ", plain, markup, null);
          appendSegment("(" + CoreMessages.getString("declared.by.0.label", new Object[]{declaringClassDesc.getDisplayName()}) + ")", plain,  markup, "f:(128,128,128)");
       }
       return new StyledText(plain.toString(), markup.toString());
    }

    private StyledText plainLabel(String s)
    {
       // Appends s after one space only when it is non-empty. For example, "" gives just the name.
       return new StyledText(this + (s.length() > 0 ? " " + s: ""));
    }

    public void fillAttributes(Map<String,String> target, NodeRecord nodeRecord, EntryResolver entryResolver,
                               MethodTable callResolver, BlockResolver blockResolver)
    {
      fillBaseAttributes(target, nodeRecord.getTargetId(), nodeRecord.getOwnerId(), nodeRecord.getFieldIndex(),
                     entryResolver, callResolver, blockResolver);
    }

   /**
    * Always sets referenceType. referenceName is added when the described text differs from the
    * name, or for field kinds. For example, CLASS_LOADER with class id 0 describes as the name
    * plus " <invalid type>", so both keys are set.
    */
   public void fillBaseAttributes(Map<String,String> target, long targetClassId, long ownerId, int fieldIndex,
                                  EntryResolver entryResolver,
                                  MethodTable callResolver, BlockResolver blockResolver)
   {
      String refType = toString();
      target.put("referenceType", refType);
      String refName = describeTarget(targetClassId, ownerId, fieldIndex, entryResolver,
                                 callResolver, blockResolver).getText();
      if(!refName.equals(refType) || isField())
         target.put("referenceName", refName);
   }

   public void fillCountedAttributes(Map<String,String> target, long targetClassId, long ownerId, int fieldIndex,
                                     EntryResolver entryResolver,
                                     MethodTable callResolver, BlockResolver blockResolver,
                                     long size, long count)
   {
      // Base keys come first. count and sizeBytes are then stored as decimal strings, replacing
      // any earlier values under those keys.
      fillBaseAttributes(target, targetClassId, ownerId, fieldIndex, entryResolver, callResolver, blockResolver);
      target.put("count", String.valueOf(count));
      target.put("sizeBytes", String.valueOf(size));
   }
}
