/*
 * Adapts a heap-dump class record to the ClassDescriptor API. Kind checks read the record's
 * instance type directly, while the descriptor string, superclass and field-name lists are built
 * on first request and cached in fields. HeapContext.descriptorFor hands out one instance per
 * class id, so these caches are shared by every wrapper of that class. fieldIndex maps a name to
 * its position in the record's full field list, which is the same index HeapInstance uses to read
 * a value.
 */
package com.zendeno.core.heap;

import com.zendeno.api.agent.heap.ClassDescriptor;
import com.zendeno.core.heap2.ClassRecord;
import com.zendeno.core.heap2.FieldInfo;
import com.zendeno.core.heap2.HeapItemType;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

public class HeapClassDescriptor implements ClassDescriptor {

   private final ClassRecord record;
   private final HeapContext context;

   /**
    * Lazily filled caches, where null means not computed yet; once set, each cache is returned as
    * is, so callers get the same list instance on every call.
    */
   private String descriptorCache;
   private ClassDescriptor superClassCache;
   private List<String> declaredFieldsCache;
   private List<String> allFieldsCache;
   private List<String> staticFieldsCache;
   private Map<String, Integer> fieldIndexCache;

   public HeapClassDescriptor(ClassRecord record, HeapContext context) {
      this.record = record;
      this.context = context;
   }

   @Override
   public long id() {
      return record.getClassId();
   }

   @Override
   public String displayName() {
      return record.getJavaName();
   }

   @Override
   public boolean isObjectArray() {
      return record.getInstanceType() == HeapItemType.OBJECT_ARRAY;
   }

   @Override
   public boolean isPrimitiveArray() {
      return record.getInstanceType().isPrimitiveArray();
   }

   @Override
   public boolean isString() {
      return record.getClassId() == context.stringClassId;
   }

   @Override
   public boolean isInstance() {
      return record.getInstanceType() == HeapItemType.INSTANCE;
   }

   @Override
   public boolean isClassObject() {
      return record.getInstanceType() == HeapItemType.CLASS;
   }

   @Override
   public String descriptor() {
      if (descriptorCache == null) {
         descriptorCache = computeDescriptor();
      }
      return descriptorCache;
   }

   /**
    * A primitive-array name is returned unchanged. An object-array name has its dots turned into
    * slashes and a semicolon appended. Any other class is wrapped as L...; so java.util.Map
    * becomes Ljava/util/Map;.
    */
   private String computeDescriptor() {
      if (record.getInstanceType().isPrimitiveArray()) {
         return record.getClassName();
      }
      else if (record.getInstanceType() == HeapItemType.OBJECT_ARRAY) {
         return record.getClassName().replace('.', '/') + ";";
      }
      else {
         return "L" + record.getClassName().replace('.', '/') + ";";
      }
   }

   @Override
   public ClassDescriptor superClass() {
      // A class with no superclass leaves the cache null, so each call asks the record again and
      // returns null; otherwise the context's shared descriptor is cached.
      if (superClassCache == null) {
         ClassRecord superClass = record.getSuperClass();
         if (superClass != null) {
            superClassCache = context.descriptorFor(superClass);
         }
      }
      return superClassCache;
   }

   @Override
   public List<String> declaredInstanceFields() {
      // Names keep the record's declared field order; a null field list becomes an empty list, and
      // Stream.toList also gives an unmodifiable list.
      if (declaredFieldsCache == null) {
         ArrayList<FieldInfo> fields = record.getInstanceFields();
         if (fields != null) {
            declaredFieldsCache = fields.stream().map(FieldInfo::getName).toList();
         }
         if (declaredFieldsCache == null) {
            declaredFieldsCache = Collections.emptyList();
         }
      }
      return declaredFieldsCache;
   }

   @Override
   public List<String> allInstanceFields() {
      if (allFieldsCache == null) {
         ArrayList<FieldInfo> fields = record.getAllFields();
         if (fields != null) {
            allFieldsCache = fields.stream().map(FieldInfo::getName).toList();
         }
         if (allFieldsCache == null) {
            allFieldsCache = Collections.emptyList();
         }
      }
      return allFieldsCache;
   }

   @Override
   public List<String> staticFields() {
      if (staticFieldsCache == null) {
         ArrayList<FieldInfo> fields = record.getStaticFields();
         if (fields != null) {
            staticFieldsCache = fields.stream().map(FieldInfo::getName).toList();
         }
         if (staticFieldsCache == null) {
            staticFieldsCache = Collections.emptyList();
         }
      }
      return staticFieldsCache;
   }

   /**
    * Returns the position of the first field with this name in the record's full field list, or
    * -1. Misses are memoized as well, because computeIfAbsent stores the boxed -1. Example: fields
    * [a, b, a] give a -> 0, b -> 1, c -> -1.
    */
   public int fieldIndex(String fieldName) {
      if (fieldIndexCache == null) {
         fieldIndexCache = new HashMap<>();
      }
      return fieldIndexCache.computeIfAbsent(fieldName, key -> {
         ArrayList<FieldInfo> fields = record.getAllFields();
         if (fields != null) {
            for (int i = 0 ; i < fields.size() ; i++) {
               if (fields.get(i).getName().equals(key)) {
                  return i;
               }
            }
         }
         return -1;
      });
   }

   @Override
   public String toString() {
      return "class " + displayName();
   }

   @Override
   public boolean equals(Object o) {
      if (o == null || getClass() != o.getClass()) return false;
      HeapClassDescriptor that = (HeapClassDescriptor) o;
      return Objects.equals(record, that.record);
   }

   @Override
   public int hashCode() {
      return Objects.hashCode(record);
   }
}
