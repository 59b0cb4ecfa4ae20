package com.zendeno.agent.probe.structures;

import com.zendeno.agent.probe.ProbeHandler;
import com.zendeno.agent.probe.payload.BasePayloadInfo;

import java.util.Map;

/**
 * A PayloadBuffer contains the last capacity PayloadInfo objects. Older ones are merged into
 * EarlierCallsPayloadInfo objects.
 */
public class PayloadBuffer {

  /**
   * The capacity of the storage, can be Integer.MAX_VALUE to store all payloads.
   */
  public int capacity;

  /**
   * The number of payloads that have been added to this PayloadBuffer.
   */
  public int count;

  /**
   * The payloads are stored in this array. The array grows as required until capacity payloads
   * are added. After that, it acts like a ring buffer. From index capacity on, the array holds
   * the merged earlier calls.
   * <p>
   * To find out how many valid payloads are stored, use the field count. If this field is at least
   * the capacity, then the array is "rotated".
   */
  public BasePayloadInfo payloads[] = new BasePayloadInfo[5];

  public PayloadBuffer(int capacity) {
    this.capacity = capacity;
  }

  /**
   * Creates a buffer and adds the initial payload to it. The parameters are those of add()
   * 
   * @param initialPayload the payload to add
   * @param capacity the capacity
   * @param releasedPayloads the map from which a replaced payload is removed, can be null
   */
  public PayloadBuffer(BasePayloadInfo initialPayload, int capacity, Map releasedPayloads) {
    this(capacity);
    add(initialPayload, releasedPayloads);
  }

  /**
   * Adds a payload to the buffer. If the capacity is exceeded, the oldest payload in the buffer is
   * replaced, removed from releasedPayloads and merged into the earlier calls.
   * 
   * @param newPayload the payload to add
   * @param releasedPayloads the map from which a replaced payload is removed, can be null
   */
  public void add(BasePayloadInfo newPayload, Map releasedPayloads) {
    if (count >= capacity) {
      // Ring slot for the next replacement, counted down from capacity - 1. Example: capacity 3,
      // count 3 gives 2, count 4 gives 1, count 5 gives 0, count 6 gives 2 again.
      int index = capacity - 1 - count % capacity;
      BasePayloadInfo oldPayload = payloads[index];
      payloads[index] = newPayload;
      if (releasedPayloads != null) {
        // The replaced payload is dropped from releasedPayloads before it is merged into the
        // earlier calls, so the map never keeps an entry for a payload that no longer has its own
        // slot.
        releasedPayloads.remove(oldPayload);
      }
      addToEarlierCalls(oldPayload);
    } else {
      if (payloads.length < count + 1) {
        // Doubles the array but, for a bounded capacity, never beyond capacity + 2, which leaves
        // the first slots from index capacity on for earlier-calls entries. With Integer.MAX_VALUE
        // there is no cap, since capacity + 2 would overflow.
        grow(
            capacity == Integer.MAX_VALUE
                ? payloads.length * 2 : Math.min(payloads.length * 2, capacity + 2));
      }
      payloads[count] = newPayload;
    }
    count++;
  }

  /**
   * Copies every slot, including any earlier-calls entries stored at index capacity or above, so
   * growing never loses merged data.
   */
  private void grow(int newLength) {
    BasePayloadInfo[] newPayloads = new BasePayloadInfo[newLength];
    System.arraycopy(payloads, 0, newPayloads, 0, payloads.length);
    payloads = newPayloads;
  }

  /**
   * Aggregate entry for one payload type. Its count starts at 0 and increases only through
   * merge().
   */
  private static class EarlierCallsPayloadInfo extends BasePayloadInfo {
    private int type;

    public EarlierCallsPayloadInfo(int type) {
      super(ProbeHandler.getZendeNoDescriptor("[Earlier calls]"));
      this.type = type;
      count = 0;
    }

    @Override
    public int getType() {
      return type;
    }
  }

  /**
   * Merges a payload into the earlier calls entry of its type, which is stored from index capacity
   * on in the payloads array.
   * 
   * @param payloadInfo the payload to add
   */
  public void addToEarlierCalls(BasePayloadInfo payloadInfo) {
    BasePayloadInfo earlierCalls = null;
    // Makes sure the earlier-calls area exists even when add() replaced an entry before the array
    // had reached capacity + 2.
    if (payloads.length < capacity + 2) {
      grow(capacity + 2);
    }
    // Scans the earlier-calls area for an entry of the same type. The first null slot also ends
    // the search: a new entry is created there and takes its call tree id from the first payload
    // merged into it.
    for (int i = capacity; i < payloads.length && earlierCalls == null; i++) {
      BasePayloadInfo payload = payloads[i];
      if (payload == null) {
        earlierCalls = new EarlierCallsPayloadInfo(payloadInfo.getType());
        earlierCalls.setCallTreeId(payloadInfo.getCallTreeId());
        payloads[i] = earlierCalls;
      } else if (payload.getType() == payloadInfo.getType()) {
        earlierCalls = payload;
      }
    }
    // Every slot is already taken by another type, so the array grows by exactly one slot for the
    // new type.
    if (earlierCalls == null) {
      grow(payloads.length + 1);
      earlierCalls = new EarlierCallsPayloadInfo(payloadInfo.getType());
      earlierCalls.setCallTreeId(payloadInfo.getCallTreeId());
      payloads[payloads.length - 1] = earlierCalls;
    }

    earlierCalls.merge(payloadInfo);
  }

}
