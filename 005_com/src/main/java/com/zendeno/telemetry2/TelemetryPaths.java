/*
 * Validates a node chosen for a custom telemetry and encodes it as a slash-separated path from the
 * root, walking upward through a NodeHierarchy parent lookup. Names are escaped so that slashes
 * inside them survive, and unescape decodes the final segment again.
 */
package com.zendeno.telemetry2;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import javax.management.openmbean.ArrayType;
import javax.management.openmbean.OpenType;
import javax.management.openmbean.TabularType;

import com.zendeno.agent.mbean.OpenTypeHelper;
import com.zendeno.mbean.model.MBeanMessages;

public class TelemetryPaths {
    private TelemetryPaths() {
    }

    /**
     * @return null, when valid. An error message, describing, why the path is invalid, if it is not.
     */
    public static <T extends NamedValue> String validate(T node, NodeHierarchy<T> parentLookup) {
        // Only the selected node itself must be numeric; the loop checks ancestors for structure
        // only.
        if (!OpenTypes.isNumericType(node.getOpenType())) {
            return MBeanMessages.getMessage("only.number.values");
        }
        else {
            // The walk starts at the node itself, so an array or unkeyed tabular type anywhere
            // from the leaf up to the root rejects the path, while keyed tabular types are
            // allowed.
            while(node != null) {
                OpenType openType = node.getOpenType();
                if (openType instanceof TabularType) {
                    if (!OpenTypeHelper.isKeyedTabular(openType)) {
                        return MBeanMessages.getMessage("tabular.types.for.custom.telemetries");
                    }
                }
                else if (openType instanceof ArrayType) {
                    return MBeanMessages.getMessage("arrays.for.custom.telemetries");
                }

                node = parentLookup.getParentNode(node);
            }

            return null;
        }
    }

    public static <T extends NamedValue> String toPath(T node, NodeHierarchy<T> parentLookup) {
        List<T> nodes = collectChain(node, parentLookup);
        StringBuilder builder = new StringBuilder();
        NamedValue current = null;
        for (NamedValue n : nodes) {
            if (builder.length() > 0) {
                builder.append("/");
            }
            // Backslashes are doubled before slashes are escaped, so the name a/b\c becomes
            // a\/b\\c; the reverse order would double the backslash just added before the slash.
            builder.append(n.getName().replace("\\", "\\\\").replace("/", "\\/"));
            // When the previous node in the chain is keyed tabular, the current node is a row, so
            // the value column's name is appended, for example "/value" for row keys key and value
            // indexed by key.
            if (current != null) {
                OpenType openType = current.getOpenType();
                if (OpenTypeHelper.isKeyedTabular(openType)) {
                    TabularType tabularType = (TabularType) openType;
                    ArrayList<String> keys = new ArrayList(tabularType.getRowType().keySet());
                    keys.remove(tabularType.getIndexNames().get(0));
                    builder.append('/').append(keys.get(0));
                }
            }

            current = n;
        }

        String path = builder.toString();
        return path;
    }

    private static <T extends NamedValue> List<T> collectChain(T node, NodeHierarchy<T> parentLookup) {
        List<T> nodes = new ArrayList<>();
        while(node != null) {
            nodes.add(node);
            node = parentLookup.getParentNode(node);
        }

        Collections.reverse(nodes);
        return nodes;
    }

    public static String unescape(String path) {
        // Undoes toPath's escaping on the last segment only.
        return lastSegment(path).replace("\\/", "/").replace("\\\\", "\\");
    }

    private static String lastSegment(String path) {
        int idx = path.lastIndexOf('/');
        if (idx > -1) {
            return path.substring(idx + 1);
        }
        else {
            return path;
        }
    }
}
