package com.zendeno.frontend.filter;

import java.util.Iterator;

/**
 * Interface implemented by classes that can provide fully qualified class names and package names.
 * This is used by {@link FilterSelector}.
 *
 */
public interface FilterSource {
    /**
     * Return an iterator over the fully qualified class names that available as filters.
     *
     * @return an iterator over the fully qualified class names that available as filters.
     */
    public Iterator getNames();

    /**
     * Return the label for the tree with the fully qualified classes.
     *
     * @return the label for the tree with the fully qualified classes.
     */
    public String getLabel();

    /**
     * Return the maximum number of classes supported. If this method returns <code>0</code>, no limit is enforced.
     *
     * @return 0 if no limit is enforced.
     */
    public long getMaxClasses();

    /**
     * Whether support for exclude filters is enabled.
     */
    public boolean isExcludeEnabled();
}
