/*
 * Chooses the patterns a filter group template expands to: either a list read from a classpath
 * resource or no patterns at all. The resource is read and sorted on first use of DEFAULT_EXCLUDES
 * and kept in a static field, so later calls hand back that same list instance.
 */
package com.zendeno.filter;

import com.welneria.framework.io.FileUtils;
import com.welneria.framework.listener.NamedEnum;
import com.zendeno.core.model.FilterAction;

import java.io.IOException;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Objects;

public enum DefaultExcludesMode implements NamedEnum {
  DEFAULT_EXCLUDES("defaultExcludes") {
    @Override
    protected List<String> getExcludes() {
      return loadDefaultExcludes();
    }
  },

  NONE("none") {
    @Override
    protected List<String> getExcludes() {
      return Collections.emptyList();
    }
  };

  private static final String DEFAULT_EXCLUDES_FILE = "default_excludes.txt";

  private final String value;

  /**
   * Shared by both constants and null until the first successful read, which is what triggers
   * loading in loadDefaultExcludes.
   */
  private static List<String> cachedDefaults;

  private static List<String> loadDefaultExcludes() {
    if (cachedDefaults == null) {
      try {
        cachedDefaults = FileUtils.readLines(DefaultExcludesMode.class.getResourceAsStream("/" + DEFAULT_EXCLUDES_FILE));
        // ignored entries are sorted after all others
        cachedDefaults.sort((a, b) -> {
          // Entries matching the ignored prefix always sort after entries that don't, and ties
          // within a group fall back to natural string order; with plain "b", plain "a" and one
          // ignored entry, the order becomes "a", "b", then the ignored one.
          boolean aIsException = FilterAction.IGNORED.matchesPrefix(a);
          boolean bIsException = FilterAction.IGNORED.matchesPrefix(b);
          if (aIsException == bIsException) {
            return Objects.compare(a, b, Comparator.naturalOrder());
          } else {
            return aIsException ? 1 : -1;
          }
        });
      } catch (IOException e) {
        // A read failure leaves cachedDefaults null, so a later call tries the resource again
        // instead of returning an empty list.
        throw new RuntimeException("An error occurred while reading the default excludes");
      }
    }
    return cachedDefaults;
  }

  DefaultExcludesMode(String value) {
    this.value = value;
  }

  /**
   * FilterGroup expands this list into child filters and compares it with its own pattern strings
   * when writing.
   */
  protected abstract List<String> getExcludes();

  @Override
  public String getKey() {
    return value;
  }

  public DefaultExcludesMode[] getAll() {
    return DefaultExcludesMode.values();
  }

  @Override
  public Enum[] getValues() {
    return getAll();
  }
}
