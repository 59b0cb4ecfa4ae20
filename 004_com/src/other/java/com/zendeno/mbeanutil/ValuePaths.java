package com.zendeno.mbeanutil;

import com.zendeno.agent.mbean.AttributeResolver;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import javax.management.openmbean.ArrayType;
import javax.management.openmbean.OpenType;
import javax.management.openmbean.TabularType;

/**
 * Utility class to handle paths of tree entries.
 */
public class ValuePaths {

    private ValuePaths() {
    }

    /**
     * Returns a String containing an error message if the specified node path can't be converted to a path or null
     * if the conversion can be done.
     */
    public static <T extends PathNode> String validate(T node, ParentResolver<T> parentResolver) {
        // Only the node itself must be numeric. The loop below checks the node and every ancestor.
        if (!OpenTypes.isNumeric(node.getOpenType()))
            return Messages.getString("only.number.values");
        // The walk ends when the resolver returns null at the root. Any array on the way is
        // rejected, and a tabular type is accepted only if it is simple.
        while (node != null) {
            OpenType<?> openType = node.getOpenType();
            if (openType instanceof TabularType) {
                if (!AttributeResolver.isSimpleTabularType(openType))
                    return Messages.getString("tabular.types.for.custom.telemetries");
            } else if (openType instanceof ArrayType) {
                return Messages.getString("arrays.for.custom.telemetries");
            }
            node = parentResolver.parent(node);
        }
        return null;
    }

    /**
     * Returns the path where the specified node is located, with slashes and backslashes in the segments escaped.
     * Below a tabular parent node, the first non-index column of its rows is appended as an extra segment.
     */
    public static <T extends PathNode> String pathOf(T node, ParentResolver<T> parentResolver) {
        List<T> segmentChain = chainOf(node, parentResolver);
        StringBuilder sb = new StringBuilder();
        T parent = null;
        for (T entry : segmentChain) {
            if (sb.length() > 0)
                sb.append("/");
            // Backslashes are escaped before slashes. In the reverse order, the backslash added
            // for a slash would be doubled again. "a/b" becomes "a\/b" and "a\b" becomes "a\\b".
            sb.append(entry.getName().replace("\\", "\\\\").replace("/", "\\/"));
            if (parent != null) {
                OpenType<?> openType = parent.getOpenType();
                // A child of a simple tabular node gets an extra segment: the first row item left
                // in keySet order after removing the first index name. The row type must have at
                // least one item besides that index.
                if (AttributeResolver.isSimpleTabularType(openType)) {
                    TabularType tabularType = (TabularType) openType;
                    List<?> rowKeys = new ArrayList<Object>(tabularType.getRowType().keySet());
                    rowKeys.remove(tabularType.getIndexNames().get(0));
                    String indexColumnName = (String) rowKeys.get(0);
                    sb.append('/').append(indexColumnName);
                }
            }
            parent = entry;
        }
        return sb.toString();
    }

    private static <T extends PathNode> List<T> chainOf(T node, ParentResolver<T> parentResolver) {
        List<T> segmentChain = new ArrayList<T>();
        for (T entry = node; entry != null; entry = parentResolver.parent(entry))
            segmentChain.add(entry);
        // The chain is collected leaf-first, so it is reversed to put the root segment first.
        Collections.reverse(segmentChain);
        return segmentChain;
    }

    /**
     * Extracts the last element of a path and unescapes slashes and backslashes
     */
    public static String unescapeSegment(String path) {
            // Unescaping reverses the order used by pathOf: slashes first, then backslashes.
            return lastSegment(path).replace("\\/", "/").replace("\\\\", "\\");
        }

    private static String lastSegment(String path) {
        int lastSlashIndex = path.lastIndexOf('/');
        if (lastSlashIndex > -1)
            return path.substring(lastSlashIndex + 1);
        return path;
    }
}
