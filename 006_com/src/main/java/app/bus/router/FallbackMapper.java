package app.bus.router;

import app.linked.DataProvider;
import app.transform.DataProviderAdapter;

/**
 * Mapper returning the mapped source node if defined, the source node
 * otherwise.
 */
class FallbackMapper extends DataProviderAdapter {
  private final DataProvider mapping;
  private final SingleBusRouter router;

  FallbackMapper(SingleBusRouter router1, DataProvider provider) {
    this.router = router1;
    this.mapping = provider;
  }

  public Object get(Object key) {
    // remap key as specified by mapping
    final Object returnValue = mapping.get(key);
    // Keys with no mapping stand for themselves, so every key returns a non-null group.
    return (returnValue != null) ? returnValue : key;
  }
}
