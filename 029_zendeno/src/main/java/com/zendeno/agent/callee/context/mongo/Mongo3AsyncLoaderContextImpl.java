/*
 * Reads private fields of the MongoDB async driver's MapReduce, Distinct, Find and Aggregate
 * iterable implementations, plus MongoCollection.getNamespace, through reflection. It turns the
 * namespaces it finds into strings via MongoCommonContext. The static block resolves each class in
 * its own try, so a missing class or field disables only that group's accessors. Every accessor
 * returns null, or false for isCollection, when its reflective handle is absent or the read
 * throws. It also exposes a proxy class built from SingleResultCallback.
 */
package com.zendeno.agent.callee.context.mongo;

import com.zendeno.agent.probe.mongo.MongoNameResolver;
import com.zendeno.agent.probe.proxy.ProbeClass;
import com.zendeno.agent.probe.proxy.ProbeClassBuilder;
import com.zendeno.agent.util.reflect.ReflectionHelper;

import java.lang.reflect.Field;
import java.lang.reflect.Method;

public class Mongo3AsyncLoaderContextImpl implements MongoNameResolver {
   public static final Mongo3AsyncLoaderContextImpl INSTANCE = new Mongo3AsyncLoaderContextImpl();
   /**
    * Each reflective handle below stays null when its class or member was not found at class
    * initialization, and each accessor checks for that before use.
    */
   private static final Field mapReduceFilterField;
   private static final Field mapReduceNamespaceField;
   private static final Class<?> collectionClass;
   private static final Method getNamespaceMethod;
   private static final Field distinctFilterField;
   private static final Field distinctFieldNameField;
   private static final Field distinctOperationsField;
   private static final Field distinctNamespaceField;
   private static final Field asyncOperationsField;
   private static final Field findFilterField;
   private static final Field findNamespaceField;
   private static final Field findOperationsField;
   private static final Field aggregateNamespaceField;
   private static final Field aggregatePipelineField;
   private static final ProbeClass singleResultCallbackFactory;

   @Override
   public boolean isCollection(Object object) {
      // isInstance also accepts implementing classes; a missing class or a null object gives
      // false.
      return collectionClass != null && object != null ? collectionClass.isInstance(object) : false;
   }

   @Override
   public ProbeClass getCallbackProbeClass() {
      // May be null if the SingleResultCallback proxy could not be built.
      return singleResultCallbackFactory;
   }

   @Override
   public Object getMapReduceFilter(Object iterable) {
      // Field.get on a null iterable throws NullPointerException for an instance field, which the
      // catch turns into null.
      if (mapReduceFilterField != null) {
         try {
            return mapReduceFilterField.get(iterable);
         } catch (Throwable e) {
            return null;
         }
      } else {
         return null;
      }
   }

   @Override
   public String getMapReduceNamespace(Object iterable) {
      // A null namespace short-circuits to null without calling getNamespaceString.
      if (mapReduceNamespaceField != null) {
         try {
            Object namespace = mapReduceNamespaceField.get(iterable);
            return namespace == null ? null : getNamespaceString(namespace);
         } catch (Throwable e) {
            return null;
         }
      } else {
         return null;
      }
   }

   @Override
   public String getCollectionNamespace(Object collection) {
      // Invokes getNamespace on the collection with no arguments; a null collection makes invoke
      // throw, giving null.
      if (getNamespaceMethod != null) {
         try {
            Object namespace = getNamespaceMethod.invoke(collection, ReflectionHelper.NO_ARGS);
            return namespace == null ? null : getNamespaceString(namespace);
         } catch (Throwable e) {
            return null;
         }
      } else {
         return null;
      }
   }

   @Override
   public String getDistinctNamespace(Object iterable) {
      try {
         // When both operations fields are resolved, only this path runs, and a null at either
         // step returns null without trying distinctNamespaceField. The inner object goes to
         // getOperationsNamespace, not namespaceToString.
         if (distinctOperationsField != null && asyncOperationsField != null) {
            Object operations = distinctOperationsField.get(iterable);
            if (operations != null) {
               Object namespace = asyncOperationsField.get(operations);
               if (namespace != null) {
                  return MongoCommonContext.getOperationsNamespace(namespace);
               }
            }

            return null;
         } else if (distinctNamespaceField == null) {
            return null;
         } else {
            Object namespace = distinctNamespaceField.get(iterable);
            return namespace == null ? null : MongoCommonContext.namespaceToString(namespace);
         }
      } catch (Throwable e) {
         return null;
      }
   }

   @Override
   public Object getDistinctFilter(Object iterable) {
      if (distinctFilterField != null) {
         try {
            return distinctFilterField.get(iterable);
         } catch (Throwable e) {
            return null;
         }
      } else {
         return null;
      }
   }

   @Override
   public String getDistinctFieldName(Object iterable) {
      if (distinctFieldNameField != null) {
         // The cast fails with ClassCastException if the field holds a non-String; that is caught
         // and returns null.
         try {
            return (String)distinctFieldNameField.get(iterable);
         } catch (Throwable e) {
            return null;
         }
      } else {
         return null;
      }
   }

   @Override
   public String getNamespaceString(Object namespace) {
      return MongoCommonContext.namespaceToString(namespace);
   }

   @Override
   public String describeNamespace(Object namespace) {
      return MongoCommonContext.describeNamespace(namespace);
   }

   @Override
   public Object getCommonFilter(Object filterContainer) {
      return MongoCommonContext.getFilter(filterContainer);
   }

   @Override
   public String getFindNamespace(Object iterable) {
      try {
         // The order is the reverse of getDistinctNamespace: if FindIterableImpl has both a
         // namespace and an operations field, the direct namespace field wins.
         if (findNamespaceField != null) {
            Object namespace = findNamespaceField.get(iterable);
            return namespace != null ? getNamespaceString(namespace) : null;
         } else if (findOperationsField != null && asyncOperationsField != null) {
            Object operations = findOperationsField.get(iterable);
            if (operations == null) {
               return null;
            } else {
               Object namespace = asyncOperationsField.get(operations);
               return namespace == null ? null : MongoCommonContext.getOperationsNamespace(namespace);
            }
         } else {
            return null;
         }
      } catch (Throwable e) {
         return null;
      }
   }

   @Override
   public Object getFindFilter(Object iterable) {
      if (findFilterField != null) {
         try {
            return findFilterField.get(iterable);
         } catch (Throwable e) {
            return null;
         }
      } else {
         return null;
      }
   }

   @Override
   public String getAggregateNamespace(Object iterable) {
      // Aggregate has only the direct namespace layout, with no operations fallback.
      if (aggregateNamespaceField != null) {
         try {
            Object namespace = aggregateNamespaceField.get(iterable);
            return namespace == null ? null : MongoCommonContext.namespaceToString(namespace);
         } catch (Throwable e) {
            return null;
         }
      } else {
         return null;
      }
   }

   @Override
   public Object getAggregatePipeline(Object iterable) {
      if (aggregatePipelineField != null) {
         try {
            return aggregatePipelineField.get(iterable);
         } catch (Throwable e) {
            return null;
         }
      } else {
         return null;
      }
   }

   static {
      // Each group below uses locals and its own try, so a missing class only nulls that group's
      // fields.
      Field mapReduceFilter = null;
      Field mapReduceNamespace = null;

      // Without MapReduceIterableImpl, both map-reduce fields stay null.
      try {
         Class mapReduceClass = Class.forName("com.mongodb.async.client.MapReduceIterableImpl");
         mapReduceFilter = ReflectionHelper.findField(mapReduceClass, "filter").field;
         mapReduceNamespace = ReflectionHelper.findField(mapReduceClass, "namespace").field;
      } catch (Throwable ignored) {
      }

      mapReduceFilterField = mapReduceFilter;
      mapReduceNamespaceField = mapReduceNamespace;
      Method getNamespace = null;
      Class mongoCollectionClass = null;

      // mongoCollectionClass is set before getNamespace is looked up, so if that lookup throws,
      // isCollection still works while getCollectionNamespace returns null.
      try {
         mongoCollectionClass = Class.forName("com.mongodb.async.client.MongoCollection");
         getNamespace = ReflectionHelper.findMethod(mongoCollectionClass, "getNamespace", new Class[0]).method;
      } catch (Throwable ignored) {
      }

      getNamespaceMethod = getNamespace;
      collectionClass = mongoCollectionClass;
      Field distinctFilter = null;
      Field distinctFieldName = null;
      Field distinctOperations = null;
      Field distinctNamespace = null;

      // operations is looked up first, so a throw there also leaves filter, fieldName and
      // namespace null for Distinct.
      try {
         Class distinctClass = Class.forName("com.mongodb.async.client.DistinctIterableImpl");
         distinctOperations = ReflectionHelper.findField(distinctClass, "operations").field;
         distinctFilter = ReflectionHelper.findField(distinctClass, "filter").field;
         distinctFieldName = ReflectionHelper.findField(distinctClass, "fieldName").field;
         distinctNamespace = ReflectionHelper.findField(distinctClass, "namespace").field;
      } catch (Throwable ignored) {
      }

      distinctFilterField = distinctFilter;
      distinctFieldNameField = distinctFieldName;
      distinctOperationsField = distinctOperations;
      distinctNamespaceField = distinctNamespace;
      Field asyncOperations = null;

      // AsyncOperations.operations is shared by the Distinct and Find operations paths; without
      // it, both fall back or return null.
      try {
         Class asyncOperationsClass = Class.forName("com.mongodb.internal.operation.AsyncOperations");
         asyncOperations = ReflectionHelper.findField(asyncOperationsClass, "operations").field;
      } catch (Throwable ignored) {
      }

      asyncOperationsField = asyncOperations;
      Field findFilter = null;
      Field findOperations = null;
      Field findNamespace = null;

      try {
         // A throw on filter leaves operations and namespace null too, so getFindNamespace then
         // returns null.
         Class findClass = Class.forName("com.mongodb.async.client.FindIterableImpl");
         findFilter = ReflectionHelper.findField(findClass, "filter").field;
         findOperations = ReflectionHelper.findField(findClass, "operations").field;
         findNamespace = ReflectionHelper.findField(findClass, "namespace").field;
      } catch (Throwable ignored) {
      }

      findFilterField = findFilter;
      findNamespaceField = findNamespace;
      findOperationsField = findOperations;
      Field aggregateNamespace = null;
      Field aggregatePipeline = null;

      try {
         // If the pipeline lookup throws after namespace succeeds, the namespace is still kept,
         // because it was already stored in its local.
         Class aggregateClass = Class.forName("com.mongodb.async.client.AggregateIterableImpl");
         aggregateNamespace = ReflectionHelper.findField(aggregateClass, "namespace").field;
         aggregatePipeline = ReflectionHelper.findField(aggregateClass, "pipeline").field;
      } catch (Throwable ignored) {
      }

      aggregateNamespaceField = aggregateNamespace;
      aggregatePipelineField = aggregatePipeline;
      ProbeClass callbackFactory = null;

      try {
         Class singleResultCallbackClass = Class.forName("com.mongodb.async.SingleResultCallback");
         // Built last, so a failure to build the proxy cannot affect the field lookups above;
         // getCallbackProbeClass returns null in that case.
         callbackFactory = ProbeClassBuilder.createProxyClass(singleResultCallbackClass, "com/jprofiler/agent/callee/Mongo3Callback", true, ProbeClassBuilder.ProxyModifier.FINAL, ProbeClassBuilder.ProxyModifier.NONE, ProbeClassBuilder.ProxyModifier.FINAL, true);
      } catch (Throwable ignored) {
      }

      singleResultCallbackFactory = callbackFactory;
   }
}
