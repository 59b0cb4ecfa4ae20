/*
 * Collects probe events in a list and writes them to a stream, putting a true boolean before each
 * event and passing each event and its secondary events to an optional consumer. When the event
 * recorder reports a schema id of zero or more, create() returns an interning variant instead.
 * That variant shares equal ModelMessage texts across events and tracks the total length of the
 * distinct texts, so sizeReached() can also stop on text size. It writes a string table before the
 * events and an end byte after them, and events refer to texts by their table index.
 */
package com.zendeno.agent.probe.recording;

import it.unimi.dsi.fastutil.objects.Object2IntOpenHashMap;
import com.zendeno.agent.probe.ProbeDescriptor;
import com.zendeno.agent.probe.event.BaseProbeEvent;
import com.zendeno.agent.probe.event.ModelMessage;
import com.zendeno.agent.probe.event.SecondaryEvent;
import com.zendeno.agent.probe.structures.ProbeStructure;

import java.io.DataOutput;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

public class PayloadList {
   /**
    * Public so that addAll() can read the events of another list directly.
    */
   public final List<BaseProbeEvent> payloads;

   public static PayloadList create(EventRecorder eventRecorder) {
      return create(eventRecorder, new ArrayList());
   }

   public static PayloadList create(EventRecorder eventRecorder, int initialCapacity) {
      return create(eventRecorder, new ArrayList(initialCapacity));
   }

   private static PayloadList create(EventRecorder eventRecorder, List<BaseProbeEvent> payloads) {
      int schemaId = eventRecorder.getEventSchemaId();
      // A schema id of -1 or lower means there is no message attribute to intern, so the plain
      // list is used.
      return schemaId > -1 ? new PayloadList.InterningPayloadList(payloads, schemaId) : new PayloadList(payloads);
   }

   private PayloadList(List<BaseProbeEvent> payloads) {
      this.payloads = payloads;
   }

   public boolean sizeReached(int maxCount, int maxTextSize) {
      // Only the count limit is checked here. The interning subclass adds the maxTextSize check.
      return this.payloads.size() >= maxCount;
   }

   public void addAll(PayloadList other) {
      this.payloads.addAll(other.payloads);
   }

   public void add(BaseProbeEvent event) {
      this.payloads.add(event);
   }

   public void writeTo(ProbeStructure structure, EventRecorder.EventConsumer consumer, DataOutputStream stream) throws IOException {
      this.writeTo(structure, consumer, stream, PoolIdProvider.NONE);
   }

   protected void writeTo(ProbeStructure structure, EventRecorder.EventConsumer consumer, DataOutputStream stream, PoolIdProvider poolIds) throws IOException {
      Iterator<BaseProbeEvent> iterator = this.payloads.iterator();

      while(iterator.hasNext()) {
         BaseProbeEvent event = iterator.next();
         stream.writeBoolean(true);
         event.writeTo(stream, structure, poolIds);
         // With a null consumer the events are only serialized.
         if (consumer != null) {
            consumer.accept(event);
            SecondaryEvent[] secondaryEvents = event.getSecondaryEvents();
            if (secondaryEvents != null) {
               SecondaryEvent[] events = secondaryEvents;
               int count = secondaryEvents.length;

               for(int i = 0; i < count; ++i) {
                  SecondaryEvent secondaryEvent = events[i];
                  consumer.accept(secondaryEvent);
               }
            }
         }
      }

   }

   public interface PayloadStringVisitor<T extends Exception> {
      void visit(String text) throws T;
   }

   private static class InterningPayloadList extends PayloadList implements PayloadStringVisitor<RuntimeException> {
      private final int schemaId;
      /**
       * Maps each distinct text to the first instance seen, so later equal texts are replaced by
       * that instance.
       */
      private final Map<String, String> internedStrings = new HashMap();
      /**
       * Sum of the lengths of the distinct texts interned so far, increased by visit().
       */
      private int textSize = 0;

      public InterningPayloadList(List<BaseProbeEvent> payloads, int schemaId) {
         super(payloads);
         this.schemaId = schemaId;
      }

      @Override
      public void addAll(PayloadList other) {
         // Interns the texts of the incoming events before appending them. This rewrites those
         // ModelMessage objects in place so they point at this list's pooled instances.
         Iterator<BaseProbeEvent> iterator = other.payloads.iterator();

         while(iterator.hasNext()) {
            BaseProbeEvent event = iterator.next();
            PayloadList.internStrings(event, this.schemaId, this.internedStrings, this);
         }

         super.addAll(other);
      }

      @Override
      public void add(BaseProbeEvent event) {
         PayloadList.internStrings(event, this.schemaId, this.internedStrings, this);
         super.add(event);
      }

      @Override
      public boolean sizeReached(int maxCount, int maxTextSize) {
         // Example: with maxCount 100, 40 events and a textSize of 5000 against a maxTextSize of
         // 4096, this reports true.
         return super.sizeReached(maxCount, maxTextSize) || this.textSize > maxTextSize;
      }

      @Override
      public void writeTo(ProbeStructure structure, EventRecorder.EventConsumer consumer, DataOutputStream stream) throws IOException {
         // The table has to come before the events, so that the index map exists when the events
         // are serialized.
         Object2IntOpenHashMap<String> stringIndexes = this.writeStringTable(stream);
         // The map lookup acts as the pool id provider and gives each event text its table index.
         this.writeTo(structure, consumer, stream, stringIndexes::getInt);
         // end of the pooled block
         stream.writeByte(104);
      }

      private Object2IntOpenHashMap<String> writeStringTable(DataOutput output) throws IOException {
         Object2IntOpenHashMap<String> stringIndexes = new Object2IntOpenHashMap();
         // Indexes start at 1 and follow the HashMap's iteration order, so three texts get 1, 2
         // and 3.
         int index = 1;

         for(Iterator<String> iterator = this.internedStrings.keySet().iterator(); iterator.hasNext(); ) {
            String text = iterator.next();
            stringIndexes.put(text, index);
            // one pooled string entry: marker, index, text
            output.writeByte(103);
            output.writeInt(index++);
            ProbeDescriptor.writeLimited(output, text, true);
         }

         return stringIndexes;
      }

      @Override
      public void visit(String text) throws RuntimeException {
         // Called only for the first occurrence of a text, so repeated texts do not add to the
         // total.
         this.textSize += text.length();
      }
   }

   public static <T extends Exception> void internStrings(BaseProbeEvent event, int schemaId, Map<String, String> internedStrings, PayloadStringVisitor<T> visitor) throws T {
      // The attribute stored under the schema id is cast to a List, so any other type would fail
      // here.
      List fields = (List)event.getAttribute(schemaId);
      if (fields != null) {
         for (Object field : fields) {
            if (field instanceof ModelMessage) {
               ModelMessage message = (ModelMessage)field;
               String text = message.getText();
               // Null and empty texts are neither pooled nor counted.
               if (text != null && !text.isEmpty()) {
                  String existing = internedStrings.putIfAbsent(text, text);
                  if (existing != null) {
                     // reuse the already pooled instance
                     message.setText(existing);
                     continue;
                  }
                  // Example: the texts "ab", "ab", "cde" visit "ab" and then "cde", which gives a
                  // total of 5.
                  visitor.visit(text);
               }
            }
         }
      }
   }
}
