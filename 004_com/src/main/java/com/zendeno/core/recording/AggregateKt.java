/*
 * Returns collection.getAggregate(aggregator) as the aggregator's value type V through an
 * unchecked cast.
 */
package com.zendeno.core.recording;

import org.openjdk.jmc.common.item.IAggregator;
import org.openjdk.jmc.common.item.IItemCollection;

public class AggregateKt {
  public static <V> V aggregate(IItemCollection collection, IAggregator<V, ?> aggregator) {
    return (V) collection.getAggregate(aggregator);
  }
}
