/*
 * Builds a folder tree from ObjectName-style strings such as domain:type=Memory,name=x. Each path
 * is split into a domain entry and key=value entries, reordered so the domain comes first, then
 * type, then j2eeType, then the rest. The entries become a chain of inner nodes that ends in one
 * typed leaf. A name filter can keep or drop paths, and at the end the root's direct children are
 * sorted.
 */
package com.zendeno.telemetry2;

import com.welneria.framework.listener.FilterOptions;
import com.welneria.framework.listener.FilterPatterns;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class PathTreeBuilder {
    /**
     * \W* skips the comma or other non-word characters before each pair; group 1 takes the key up
     * to '=' and group 2 the value up to the next comma, so a value containing a comma is cut at
     * that point.
     */
    private static final Pattern PATH_PATTERN = Pattern.compile("\\W*([^=]+)=([^,]*)");

    private static final List<String> TYPE_KEYS = Arrays.asList("j2eeType", "type");

    public static <T extends TreeNode2<T>, R extends T> R build(Collection<String> paths, TreeNodeSupplier<T, R> source) {
        return buildFiltered(paths, source, null, null);
    }

    public static <T extends TreeNode2<T>, R extends T> R buildFiltered(Collection<String> paths, TreeNodeSupplier<T, R> source, String pattern, FilterOptions options) {
        R root = source.createRoot();

        Matcher[] matchers = FilterPatterns.compileMatchers(pattern, options);

        // Each path starts again at the root; shared leading entries reuse existing Folder nodes,
        // so paths with the same domain and type share branches.
        for (String path : paths) {
            T parent = root;
            List<PathTreeBuilder.PriorityEntry> entries = parsePath(path);
            int entryCount = entries.size();
            if (matchesFilter(entries, matchers, source, options)) {
                for (int i = 0; i < entryCount; i++) {
                    parent = addPathNode(parent, entries.get(i), path, i == entryCount - 1, source);
                }
            }
        }

        // Only top-level children are sorted. Nodes of the same class sort by name, and across
        // classes Folder nodes come first.
        root.sortChildren((n1, n2) -> {
            if (n1.getClass() == n2.getClass()) {
                return n1.getName().compareTo(n2.getName());
            }
            else {
                return n1 instanceof Folder ? -1 : 1;
            }
        });

        return root;
    }

    private static <T extends TreeNode2<T>, R extends T> boolean matchesFilter(List<PathTreeBuilder.PriorityEntry> entries, Matcher[] matchers, TreeNodeSupplier<T, R> source, FilterOptions options) {
        // A path is kept when some entry's node name matches a pattern and exclude is off, or when
        // no entry matches and exclude is on.
        boolean exclude = options != null && options.isExclude();

        for (PathTreeBuilder.PriorityEntry e : entries) {
            String key = source.keyFor(e.key, e.value);
            if (FilterPatterns.matchesAny(key, matchers)) {
                return !exclude;
            }
        }

        return exclude;
    }

    private static <T extends TreeNode2<T>> T addPathNode(T parent, PathTreeBuilder.PriorityEntry priorityEntry, String fullPath, boolean lastEntry, TreeNodeSupplier<T, ?> source) {
        String name = source.keyFor(priorityEntry.key, priorityEntry.value);

        // Only inner nodes are reused, and only Folder children are looked up. The last
        // entry always creates a new typed node.
        if (!lastEntry) {
            for (T node : parent.getChildren()) {
                if (node instanceof Folder && node.getName().equals(name)) {
                    return node;
                }
            }
        }

        T node;
        if (lastEntry) {
            node = source.createTypedNode(name, fullPath);
        }
        else {
            node = source.createNode(name);
        }
        parent.addChild(node);

        return node;
    }

    private static List<PathTreeBuilder.PriorityEntry> parsePath(String path) {
        List<PathTreeBuilder.PriorityEntry> entries = new ArrayList<>();

        // Text before the first colon is the domain. It gets priority 3 (two type keys plus one),
        // so it always sorts first.
        int idx = path.indexOf(':');
        if (idx > -1) {
            entries.add(new PathTreeBuilder.PriorityEntry(null, path.substring(0, idx), TYPE_KEYS.size() + 1));
            path = path.substring(idx + 1);
        }

        Matcher matcher = PATH_PATTERN.matcher(path);
        while (matcher.find()) {
            entries.add(new PathTreeBuilder.PriorityEntry(matcher.group(1), matcher.group(2), typePriority(matcher.group(1))));
        }

        // The sort is stable and descending by priority: domain 3, type 1, j2eeType 0, other keys
        // -1 in their original order. For java.lang:name=x,type=Memory this yields java.lang,
        // type=Memory, name=x.
        Collections.sort(entries);

        return entries;
    }

    private static int typePriority(String key) {
        // Returns the position in TYPE_KEYS, or -1 for any other key.
        return TYPE_KEYS.indexOf(key);
    }

    private static class PriorityEntry implements Comparable<PathTreeBuilder.PriorityEntry> {
        private String key;
        private String value;
        private int priority;

        public PriorityEntry(String key, String value, int priority) {
            this.value = value;
            this.key = key;
            this.priority = priority;
        }

        @Override
        public int compareTo(PathTreeBuilder.PriorityEntry o) {
            // Reversed subtraction gives descending order; priorities stay between -1 and 3, so it
            // cannot overflow.
            return o.priority - priority;
        }

        @Override
        public String toString() {
            return "PriorityEntry{key='" + this.key + '\'' + ", value='" + this.value + '\'' + ", priority=" + this.priority + '}';
        }
    }
}
