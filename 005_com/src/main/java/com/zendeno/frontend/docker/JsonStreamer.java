/*
 * Walks a UTF-8 JSON stream token by token with Gson's JsonReader and calls a listener for each
 * structural event and scalar value, passing a stack of path nodes that says where the value sits.
 * A node is pushed on entering an array or object and popped on leaving it, so the head of the
 * stack is the innermost level, and matchesPath compares that stack against a name list written
 * innermost-first. The same deque and nodes are passed to every callback and keep changing, so a
 * listener should read the path during the callback.
 */
package com.zendeno.frontend.docker;

import com.google.gson.stream.JsonReader;
import com.google.gson.stream.JsonToken;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.math.BigDecimal;
import java.nio.charset.StandardCharsets;
import java.util.ArrayDeque;
import java.util.Deque;
import java.util.List;
import java.util.Objects;

/**
 * A simple streaming JSON parser that reports each value to a listener
 * together with the path of the value in the document.
 */
public class JsonStreamer {
    public interface JsonStreamListener {
        default void startObject(Deque<JsonPathNode> path) { }
        default void startArray(Deque<JsonPathNode> path) { }
        default void endObject(Deque<JsonPathNode> path) { }
        default void endArray(Deque<JsonPathNode> path) { }

        default void consumeString(Deque<JsonPathNode> path, String s) { }
        default void consumeNumber(Deque<JsonPathNode> path, BigDecimal d) { }
        default void consumeBoolean(Deque<JsonPathNode> path, boolean b) { }
        default void consumeNull(Deque<JsonPathNode> path) { }
    }

    /**
     * Loops until END_DOCUMENT; the reader is not closed here, so the stream stays owned by the
     * caller.
     */
    public static void parse(InputStream in, JsonStreamListener l) throws IOException {
        JsonReader json = new JsonReader(new InputStreamReader(in, StandardCharsets.UTF_8));

        ArrayDeque<JsonPathNode> path = new ArrayDeque<>();

        while (true) {
            JsonToken token = json.peek();
            switch (token) {
                case BEGIN_ARRAY -> {
                    json.beginArray();
                    l.startArray(path);
                    // An array level gets a node with no name, which isArrayElement reports as an
                    // array level.
                    path.push(new JsonPathNode());
                }
                case END_ARRAY -> {
                    json.endArray();
                    path.pop();
                    l.endArray(path);
                }
                case BEGIN_OBJECT -> {
                    json.beginObject();
                    advanceIndex(path);
                    l.startObject(path);
                    path.push(new JsonPathNode());
                }
                case END_OBJECT -> {
                    json.endObject();
                    // Popping before the callback means the listener sees the path of the closed
                    // object itself; closing one element of a top-level items array reports (array
                    // element, items).
                    path.pop();
                    l.endObject(path);
                }
                case NAME -> {
                    // An object level reuses one node, and each member name overwrites the
                    // previous one, so the node always names the member being read.
                    JsonPathNode n = path.peek();
                    n.name = json.nextName();
                }
                case STRING -> {
                    String s = json.nextString();
                    advanceIndex(path);
                    l.consumeString(path, s);
                }
                case NUMBER -> {
                    // nextString gives the number's literal text, so BigDecimal keeps its exact
                    // value with no detour through double.
                    String n = json.nextString();
                    advanceIndex(path);
                    l.consumeNumber(path, new BigDecimal(n));
                }
                case BOOLEAN -> {
                    boolean value = json.nextBoolean();
                    advanceIndex(path);
                    l.consumeBoolean(path, value);
                }
                case NULL -> {
                    json.nextNull();
                    advanceIndex(path);
                    l.consumeNull(path);
                }
                case END_DOCUMENT -> {
                    return;
                }
            }
        }
    }

    /**
     * Does nothing at top level, where there is no enclosing node; otherwise the enclosing node's
     * index moves to the value now being read.
     */
    private static void advanceIndex(ArrayDeque<JsonPathNode> path) {
        if (!path.isEmpty()) {
            path.peek().index++;
        }
    }

    /**
     * The deque iterates from its head, the innermost level, outward, so for
     * {"items":[{"metadata":{"name":"x"}}]} the string x matches ["name", "metadata", null,
     * "items"]. A null entry requires an array level, and any other entry must equal that level's
     * current member name. Lengths must be equal, so a spec never matches a prefix or a deeper
     * path.
     */
    public static boolean matchesPath(Deque<JsonPathNode> path, List<String> nameSpec) {
        if (path.size() != nameSpec.size()) {
            return false;
        }

        int index = 0;
        for (JsonPathNode n : path) {
            String s = nameSpec.get(index++);
            if (s == null) {
                if (!n.isArrayElement()) {
                    return false;
                }
            } else if (!Objects.equals(s, n.getName())) {
                return false;
            }
        }

        return true;
    }

    public static class JsonPathNode {
        private String name;
        /**
         * Starts at -1 so that the first element read in an array gets index 0.
         */
        private int index = -1;

        public boolean isArrayElement() {
            return name == null;
        }

        public String getName() {
            return name;
        }

        public int getIndex() {
            return index;
        }

        @Override
        public String toString() {
            return isArrayElement() ? String.valueOf(index) : name;
        }
    }
}
