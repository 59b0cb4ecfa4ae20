/*
 * Value key that pairs a comma-joined list of collection type identifiers with an identifier, for
 * map lookups. of builds the joined form: types "x" then "y" give "x,y", so order matters, and an
 * empty list gives an empty string. equals and hashCode compare both fields and accept nulls.
 */
package com.zendeno.view.settings;

import com.zendeno.core.field.accessor.EventEntry;

import java.util.List;
import java.util.Objects;
import java.util.stream.Collectors;

class EventKey {
  public final String collectionIds;
  public final String identifier;

  public static EventKey of(List<EventEntry> collections, String identifier) {
    String collectionIds = collections.stream().map(e -> e.getType().getIdentifier()).collect(Collectors.joining(","));
    return new EventKey(collectionIds, identifier);
  }

  public EventKey(String collectionIds, String identifier) {
    this.collectionIds = collectionIds;
    this.identifier = identifier;
  }

  @Override
  public boolean equals(Object obj) {
    if (this == obj) {
      return true;
    }

    if (obj == null || getClass() != obj.getClass()) {
      return false;
    }

    EventKey other = (EventKey)obj;
    return Objects.equals(collectionIds, other.collectionIds) && Objects.equals(identifier, other.identifier);
  }

  @Override
  public int hashCode() {
    return Objects.hash(collectionIds, identifier);
  }

}
