/*
 * Names the pattern sources a filter group can be based on, and each constant supplies its own
 * pattern list. The default-excludes list is read from a classpath resource on first use, sorted,
 * and kept in a static field for every later call.
 */
package com.zendeno.filter.model;

import com.welneria.framework.config.PersistentEnum;
import com.welneria.framework.io.StreamUtil;
import com.zendeno.core.heap.FilterKind;

import java.io.IOException;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Objects;

public enum FilterTemplate implements PersistentEnum {

    DEFAULT_EXCLUDES("defaultExcludes") {
        @Override
        protected List<String> getPatterns() {
            return FilterTemplate.loadDefaultExcludes();
        }
    },
    NONE("none") {
        @Override
        protected List<String> getPatterns() {
            return Collections.emptyList();
        }
    };

    private final static String DEFAULT_EXCLUDES_RESOURCE = "default_excludes.txt";
    /**
     * Stays null until the first successful load; after that the same list instance is returned to
     * every caller.
     */
    private static List<String> defaultExcludesCache;

    private static List<String> loadDefaultExcludes() {
        if (defaultExcludesCache == null) {
            try {
                // The leading slash makes the resource name absolute from the classpath root
                // instead of relative to this class's package.
                defaultExcludesCache = StreamUtil.readLines(FilterTemplate.class.getResourceAsStream("/" + DEFAULT_EXCLUDES_RESOURCE));
                // non-ignored patterns first, each group in natural order
                defaultExcludesCache.sort((a, b) -> {
                    // If both patterns are in the same group they keep natural string order;
                    // otherwise the ignored one sorts after. For example, "b", the ignored symbol
                    // followed by "a", and "a" become "a", "b", then the ignored pattern.
                    boolean aIgnored = FilterKind.IGNORED.startsWithSymbol(a);
                    if (aIgnored == FilterKind.IGNORED.startsWithSymbol(b)) {
                        return Objects.compare(a, b, Comparator.naturalOrder());
                    } else {
                        return aIgnored ? 1 : -1;
                    }
                });
            } catch (IOException e) {
                // A read failure becomes an unchecked exception and leaves the cache null, so a
                // later call tries to read the resource again.
                throw new RuntimeException("An error occurred while reading the default excludes");
            }
        }
        return defaultExcludesCache;
    }

    private final String key;

    private FilterTemplate(String key) {
        this.key = key;
    }

    /**
     * Each constant supplies its own body, and protected access limits callers to this package,
     * where FilterGroup calls it.
     */
    protected abstract List<String> getPatterns();

    @Override
    public String getKey() {
        return key;
    }

    @Override
    public FilterTemplate[] getValues() {
        return values();
    }

}
