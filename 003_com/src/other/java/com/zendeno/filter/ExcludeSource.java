/*
 * Selects where default exclude patterns come from. DEFAULT_EXCLUDES reads them from a text file
 * on the classpath, and NONE supplies an empty list. The file is read and sorted only on first
 * use, and the resulting list is held in a static field shared by all callers.
 */
package com.zendeno.filter;

import com.welneria.framework.io.TextResources;
import com.welneria.framework.options.ConfigEnum;
import com.zendeno.core.filter.FilterType;

import java.io.IOException;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Objects;

public enum ExcludeSource implements ConfigEnum {
    DEFAULT_EXCLUDES( "defaultExcludes" ) {
        @Override
        protected List<String> getExcludes() {
            return loadDefaultExcludes();
        }
    },
    NONE( "none" ) {
        @Override
        protected List<String> getExcludes() {
            return Collections.emptyList();
        }
    },
    ;

    private static final String DEFAULT_EXCLUDES_FILE = "default_excludes.txt";

    /**
     * Stays null until the first successful load. If reading fails it remains null, so the next
     * call tries again.
     */
    private static List<String> cachedDefaults;

    // region 工具方法

    private static List<String> loadDefaultExcludes() {
        if (cachedDefaults == null) {
            try {
                // The leading slash resolves the file from the classpath root rather than from
                // this class's package.
                cachedDefaults = TextResources.readLines(ExcludeSource.class.getResourceAsStream("/" + DEFAULT_EXCLUDES_FILE));
                // Puts patterns matched by FilterType.IGNORED after all others and sorts
                // alphabetically within each group. For example, comparing an ignored pattern with
                // a non-ignored one returns 1 when the ignored one is on the left, so it moves
                // later.
                cachedDefaults.sort( (left, right) -> {
                    // 忽略规则排在后面
                    boolean leftIgnored = FilterType.IGNORED.matches( left );
                    boolean rightIgnored = FilterType.IGNORED.matches( right );
                    if( leftIgnored == rightIgnored ) {
                        return Objects.compare( left, right, Comparator.naturalOrder() );
                    }
                    else {
                        return leftIgnored ? 1 : -1;
                    }
                } );
            }
            catch( IOException e ) {
                throw new RuntimeException( "An error occurred while reading the default excludes" );
            }
        }

        return cachedDefaults;
    }

    // endregion

    private final String name;

    ExcludeSource(String name) {
        this.name = name;
    }

    // region 需要子类提供实现

    protected abstract List<String> getExcludes();

    // endregion

    // region 实现ConfigEnum接口

    @Override
    public String getConfigValue() {
        return name;
    }

    public ExcludeSource[] getAll() {
        return ExcludeSource.values();
    }

    @Override
    public Enum[] getEnumValues() {
        return getAll();
    }

    // endregion
}
