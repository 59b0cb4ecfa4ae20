/*
 * Names the templates a filter group can start from and supplies each template's list of exclude
 * pattern strings. DEFAULT_EXCLUDES reads its patterns from a classpath resource once and keeps
 * them in a static field that later calls share. NONE supplies an empty list. Each constant
 * carries the string used for it in XML.
 */
package com.zendeno.config.filter;

import com.welneria.framework.util.XmlEnum;
import com.welneria.framework.io.StreamUtil;
import com.zendeno.core.filter.ProfileType;

import java.io.IOException;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Objects;

public enum FilterTemplate implements XmlEnum {

    DEFAULT_EXCLUDES("defaultExcludes") {
        @Override
        protected List<String> getExcludes() {
            return loadDefaultExcludes();
        }

        @Override
        public Enum[] getXMLEnums() {
            return super.getAll();
        }
    },
    NONE("none") {
        @Override
        protected List<String> getExcludes() {
            return Collections.emptyList();
        }

        @Override
        public Enum[] getXMLEnums() {
            return super.getAll();
        }
    };

    private static final String DEFAULT_EXCLUDES_FILE = "default_excludes.txt";

    /**
     * Stays null until the resource has been read and sorted successfully.
     */
    private static List<String> cachedExcludes;

    private static List<String> loadDefaultExcludes() {
        // The resource is read only on the first successful call; later calls return the same
        // sorted list object.
        if (cachedExcludes == null) {
            try {
                cachedExcludes = StreamUtil.readLines(FilterTemplate.class.getResourceAsStream("/default_excludes.txt"));
                // Ignored entries are sorted after all others
                cachedExcludes.sort((s1, s2) -> {
                    boolean isIgnored1 = ProfileType.IGNORED.matchesPrefix(s1);
                    boolean isIgnored2 = ProfileType.IGNORED.matchesPrefix(s2);
                    // Within each of the two sets, entries sort in natural string order. For
                    // example, "b" sorts before "c", and any ignored-prefixed entry sorts after
                    // both.
                    if (isIgnored1 == isIgnored2) {
                        return Objects.compare(s1, s2, Comparator.naturalOrder());
                    } else if (isIgnored1) {
                        return 1;
                    } else {
                        return -1;
                    }
                });
            } catch (IOException e) {
                // A read failure becomes an unchecked exception, and the cache stays null so that
                // the next call tries again.
                throw new RuntimeException("An error occurred while reading the default excludes");
            }
        }

        return cachedExcludes;
    }

    private String xmlValue;

    FilterTemplate(String xmlValue) {
        this.xmlValue = xmlValue;
    }

    /**
     * Each constant supplies its own list; FilterGroup turns these strings into rules.
     */
    protected abstract List<String> getExcludes();

    @Override
    public String getXMLValue() {
        return this.xmlValue;
    }

    public FilterTemplate[] getAll() {
        return values();
    }

    @Override
    public Enum[] getXMLEnums() {
        return this.getAll();
    }
}
