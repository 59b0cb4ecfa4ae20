/*
 * Reads Kafka producer and consumer objects through reflection, with no direct references to Kafka
 * types. The static block resolves methods on Callback, ProducerRecord, RecordMetadata, Headers,
 * Header, ConsumerRecords and ConsumerRecord once, when the class initializes, and stores them in
 * static finals that every accessor reads. Each accessor checks its argument and its Method for
 * null, invokes the method, and turns any throwable into a fixed fallback: an empty string for
 * topics, 0 or -1 for ints, true for isEmpty and null for objects. Header reads for both producer
 * and consumer records go through readHeaderValue.
 */
package com.zendeno.agent.callee.context.kafka;

import com.zendeno.agent.probe.ProbeHandler;
import com.zendeno.agent.probe.kafka.KafkaConsumerAccessor;
import com.zendeno.agent.probe.async.AsyncPayloadHolder;
import com.zendeno.agent.probe.proxy.ProbeClass;
import com.zendeno.agent.probe.proxy.ProbeClassBuilder;
import com.zendeno.agent.probe.proxy.ProbeClassBuilder.ProxyModifier;

import java.lang.reflect.Method;

public class KafkaContextImpl implements KafkaConsumerAccessor {
   public static final KafkaContextImpl INSTANCE = new KafkaContextImpl();
   /**
    * Proxy class built from the Callback interface, or null if it could not be built.
    */
   private static final ProbeClass callbackFactory;
   private static final Method topicMethod;
   private static final Method headersMethod;
   private static final Method keyMethod;
   private static final Method valueMethod;
   private static final Method partitionMethod;
   private static final Method serializedKeySizeMethod;
   private static final Method serializedValueSizeMethod;
   private static final Method lastHeaderMethod;
   private static final Method headerValueMethod;
   private static final Method isEmptyMethod;
   private static final Method countMethod;
   private static final Method consumerTopicMethod;
   private static final Method consumerPartitionMethod;
   private static final Method consumerHeadersMethod;
   private static final Method consumerKeyMethod;
   private static final Method consumerValueMethod;
   private static final Method consumerSerializedKeySizeMethod;
   private static final Method consumerSerializedValueSizeMethod;
   private static final Method offsetMethod;

   @Override
   public Object invokeCallback(Object handler, Object record, Object exception) {
      if (callbackFactory != null) {
         AsyncPayloadHolder holder = (AsyncPayloadHolder) callbackFactory.create(handler, record, exception, 1);
         if (holder != null) {
            return holder;
         }
      }

      return handler;
   }

   @Override
   public String describe(Object object) {
      if (object != null && topicMethod != null) {
         try {
            return (String)topicMethod.invoke(object);
         } catch (Throwable e) {
            return "";
         }
      } else {
         return "";
      }
   }

   @Override
   public int getLeaderEpoch(Object object) {
      if (object != null && partitionMethod != null) {
         try {
            return (Integer)partitionMethod.invoke(object);
         } catch (Throwable e) {
            return 0;
         }
      } else {
         return 0;
      }
   }

   @Override
   public int getRecordCount(Object object) {
      if (object != null && serializedKeySizeMethod != null) {
         try {
            return (Integer)serializedKeySizeMethod.invoke(object);
         } catch (Throwable e) {
            return -1;
         }
      } else {
         return -1;
      }
   }

   @Override
   public int getHeaderCount(Object object) {
      if (object != null && serializedValueSizeMethod != null) {
         try {
            return (Integer)serializedValueSizeMethod.invoke(object);
         } catch (Throwable e) {
            return -1;
         }
      } else {
         return -1;
      }
   }

   @Override
   public byte[] getHeaderValue(Object object1, String object2) {
      return readHeaderValue(object1, headersMethod, object2);
   }

   @Override
   public Object getHeaders(Object object) {
      if (object != null && keyMethod != null) {
         try {
            return keyMethod.invoke(object);
         } catch (Throwable e) {
            return null;
         }
      } else {
         return null;
      }
   }

   @Override
   public Object getRecordMetadata(Object object) {
      if (object != null && valueMethod != null) {
         try {
            return valueMethod.invoke(object);
         } catch (Throwable e) {
            return null;
         }
      } else {
         return null;
      }
   }

   @Override
   public boolean isEmpty(Object object) {
      if (object != null && isEmptyMethod != null) {
         try {
            return (Boolean)isEmptyMethod.invoke(object);
         } catch (Throwable e) {
            return true;
         }
      } else {
         return true;
      }
   }

   @Override
   public int getCount(Object record) {
      if (record != null && countMethod != null) {
         try {
            return (Integer)countMethod.invoke(record);
         } catch (Throwable e) {
            return 0;
         }
      } else {
         return 0;
      }
   }

   @Override
   public String topic(Object object) {
      if (object != null && consumerTopicMethod != null) {
         try {
            return (String)consumerTopicMethod.invoke(object);
         } catch (Throwable e) {
            return "";
         }
      } else {
         return "";
      }
   }

   @Override
   public int partition(Object object) {
      if (object != null && consumerPartitionMethod != null) {
         try {
            return (Integer)consumerPartitionMethod.invoke(object);
         } catch (Throwable e) {
            return 0;
         }
      } else {
         return 0;
      }
   }

   @Override
   public int offset(Object record) {
      if (record != null && offsetMethod != null) {
         try {
            // ConsumerRecord.offset() returns a long
            return ((Number)offsetMethod.invoke(record)).intValue();
         } catch (Throwable e) {
            return 0;
         }
      } else {
         return 0;
      }
   }

   @Override
   public byte[] lastHeaderValue(Object object1, String object2) {
      return readHeaderValue(object1, consumerHeadersMethod, object2);
   }

   @Override
   public Object key(Object object) {
      if (object != null && consumerKeyMethod != null) {
         try {
            return consumerKeyMethod.invoke(object);
         } catch (Throwable e) {
            return null;
         }
      } else {
         return null;
      }
   }

   @Override
   public Object value(Object object) {
      if (object != null && consumerValueMethod != null) {
         try {
            return consumerValueMethod.invoke(object);
         } catch (Throwable e) {
            return null;
         }
      } else {
         return null;
      }
   }

   @Override
   public int serializedKeySize(Object object) {
      if (object != null && consumerSerializedKeySizeMethod != null) {
         try {
            return (Integer)consumerSerializedKeySizeMethod.invoke(object);
         } catch (Throwable e) {
            return -1;
         }
      } else {
         return -1;
      }
   }

   @Override
   public int serializedValueSize(Object object) {
      if (object != null && consumerSerializedValueSizeMethod != null) {
         try {
            return (Integer)consumerSerializedValueSizeMethod.invoke(object);
         } catch (Throwable e) {
            return -1;
         }
      } else {
         return -1;
      }
   }

   /**
    * Walks record to Headers, to the last Header with the given key, to its byte value; all three
    * Methods must be resolved, and any null step or throw ends in null.
    */
   private static byte[] readHeaderValue(Object metadata, Method getHeaders, String key) {
      if (metadata != null && getHeaders != null && lastHeaderMethod != null && headerValueMethod != null) {
         try {
            Object headers = getHeaders.invoke(metadata);
            if (headers == null) {
               return null;
            } else {
               Object lastHeader = lastHeaderMethod.invoke(headers, key);
               // lastHeader returns null when no header has this key, which is passed through
               // instead of being dereferenced.
               return lastHeader == null ? null : (byte[])headerValueMethod.invoke(lastHeader);
            }
         } catch (Throwable e) {
            return null;
         }
      } else {
         return null;
      }
   }

   static {
      // Locals collect the lookups so that each static final is assigned exactly once after the
      // try; assigning the finals inside try/catch would not compile.
      ProbeClass factory = null;
      Method producerTopic = null;
      Method producerHeaders = null;
      Method producerKey = null;
      Method producerValue = null;
      Method metadataPartition = null;
      Method metadataKeySize = null;
      Method metadataValueSize = null;
      Method lastHeader = null;
      Method headerValue = null;
      Method recordsIsEmpty = null;
      Method recordsCount = null;
      Method consumerTopic = null;
      Method consumerPartition = null;
      Method consumerHeaders = null;
      Method consumerKey = null;
      Method consumerValue = null;
      Method consumerKeySize = null;
      Method consumerValueSize = null;
      Method consumerOffset = null;

      try {
         // Callback is loaded first, so without the Kafka producer classes every field stays null
         // and each accessor returns its fallback.
         Class callbackClass = Class.forName("org.apache.kafka.clients.producer.Callback");
         factory = ProbeClassBuilder.createProxyClass(callbackClass, "com/zendeno/agent/callee/KafkaCallback", true, ProxyModifier.FINAL, ProxyModifier.NONE, ProxyModifier.FINAL, true);
         Class recordClass = Class.forName("org.apache.kafka.clients.producer.ProducerRecord");
         producerTopic = recordClass.getMethod("topic");
         producerHeaders = recordClass.getMethod("headers");
         producerKey = recordClass.getMethod("key");
         producerValue = recordClass.getMethod("value");
         Class metadataClass = Class.forName("org.apache.kafka.clients.producer.RecordMetadata");
         metadataPartition = metadataClass.getMethod("partition");
         metadataKeySize = metadataClass.getMethod("serializedKeySize");
         metadataValueSize = metadataClass.getMethod("serializedValueSize");
         Class headersClass = Class.forName("org.apache.kafka.common.header.Headers");
         lastHeader = headersClass.getMethod("lastHeader", String.class);
         Class headerClass = Class.forName("org.apache.kafka.common.header.Header");
         headerValue = headerClass.getMethod("value");
         Class recordsClass = Class.forName("org.apache.kafka.clients.consumer.ConsumerRecords");
         recordsIsEmpty = recordsClass.getMethod("isEmpty");
         recordsCount = recordsClass.getMethod("count");
         Class consumerRecordClass = Class.forName("org.apache.kafka.clients.consumer.ConsumerRecord");
         consumerTopic = consumerRecordClass.getMethod("topic");
         consumerPartition = consumerRecordClass.getMethod("partition");
         consumerHeaders = consumerRecordClass.getMethod("headers");
         consumerKey = consumerRecordClass.getMethod("key");
         consumerValue = consumerRecordClass.getMethod("value");
         consumerKeySize = consumerRecordClass.getMethod("serializedKeySize");
         consumerValueSize = consumerRecordClass.getMethod("serializedValueSize");
         consumerOffset = consumerRecordClass.getMethod("offset");
      } catch (Throwable e) {
         ProbeHandler.handleThrowable(e);
      }

      callbackFactory = factory;
      topicMethod = producerTopic;
      headersMethod = producerHeaders;
      keyMethod = producerKey;
      valueMethod = producerValue;
      partitionMethod = metadataPartition;
      serializedKeySizeMethod = metadataKeySize;
      serializedValueSizeMethod = metadataValueSize;
      lastHeaderMethod = lastHeader;
      headerValueMethod = headerValue;
      isEmptyMethod = recordsIsEmpty;
      countMethod = recordsCount;
      consumerTopicMethod = consumerTopic;
      consumerPartitionMethod = consumerPartition;
      consumerHeadersMethod = consumerHeaders;
      consumerKeyMethod = consumerKey;
      consumerValueMethod = consumerValue;
      consumerSerializedKeySizeMethod = consumerKeySize;
      consumerSerializedValueSizeMethod = consumerValueSize;
      offsetMethod = consumerOffset;
   }
}
