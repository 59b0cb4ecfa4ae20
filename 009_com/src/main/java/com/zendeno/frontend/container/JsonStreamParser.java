/*
 * Streams JSON from a UTF-8 stream through Gson's JsonReader and reports each token to a
 * JsonEventHandler, along with the path to it. The path is a stack of PathElement entries,
 * innermost first. Entering an object or array pushes an entry, a member name sets that entry's
 * name, and each value started inside an array bumps its index. pathMatches tests the stack
 * against a pattern in the same order, such as ("name", "metadata", null, "items") for
 * items[i].metadata.name. Handlers get the live stack, so they must read it during the callback.
 */
package com.zendeno.frontend.container;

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

public class JsonStreamParser {
    /**
     * One path level. A fresh entry has no name and index -1, so it counts as an array position
     * until a member name is set.
     */
    public static class PathElement {
        private String name;
        private int index = -1;

        public boolean isIndex() {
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
            return isIndex() ? String.valueOf(index) : name;
        }
    }


    /**
     * Start callbacks run before the new level is pushed and end callbacks run after it is popped,
     * so both see the path where the object or array sits.
     */
    public interface JsonEventHandler {
        default void startObject(Deque<PathElement> path) {}

        default void startArray(Deque<PathElement> path) {}

        default void endObject(Deque<PathElement> path) {}

        default void endArray(Deque<PathElement> path) {}

        default void consumeString(Deque<PathElement> path, String value) {}

        default void consumeNumber(Deque<PathElement> path, BigDecimal value) {}

        default void consumeBoolean(Deque<PathElement> path, boolean value) {}

        default void consumeNull(Deque<PathElement> path) {}
    }

    public static void parse(InputStream stream, JsonEventHandler handler) throws IOException {
        JsonReader reader = new JsonReader(new InputStreamReader(stream, StandardCharsets.UTF_8));

        ArrayDeque<PathElement> stack = new ArrayDeque<>();
        JsonToken token;
        while ((token = reader.peek()) != null) {
            switch (token) {
                case BEGIN_OBJECT -> {
                    reader.beginObject();
                    // Counts this object as the next element of an enclosing array, moving the
                    // index from -1 to 0 for the first one.
                    incrementCount(stack);
                    handler.startObject(stack);
                    stack.push(new PathElement());
                }
                case NAME -> {
                    // The top entry belongs to the open object, so overwriting its name points the
                    // stack at the member whose value follows.
                    stack.peek().name = reader.nextName();
                }
                case END_OBJECT -> {
                    reader.endObject();
                    stack.pop();
                    handler.endObject(stack);
                }
                case BEGIN_ARRAY -> {
                    reader.beginArray();
                    handler.startArray(stack);
                    stack.push(new PathElement());
                }
                case END_ARRAY -> {
                    reader.endArray();
                    stack.pop();
                    handler.endArray(stack);
                }
                case STRING -> {
                    String value = reader.nextString();
                    incrementCount(stack);
                    handler.consumeString(stack, value);
                }
                case NUMBER -> {
                    // Reads the number as text so BigDecimal keeps every digit.
                    String value = reader.nextString();
                    incrementCount(stack);
                    handler.consumeNumber(stack, new BigDecimal(value));
                }
                case BOOLEAN -> {
                    boolean value = reader.nextBoolean();
                    incrementCount(stack);
                    handler.consumeBoolean(stack, value);
                }
                case NULL -> {
                    reader.nextNull();
                    incrementCount(stack);
                    handler.consumeNull(stack);
                }
                case END_DOCUMENT -> {
                    return;
                }
            }
        }
    }

    /**
     * The empty-stack case covers a root value, which has no parent to count.
     */
    private static void incrementCount(ArrayDeque<PathElement> stack) {
        if (!stack.isEmpty()) {
            stack.peek().index += 1;
        }
    }

    /**
     * Sizes must match first. The stack is then walked innermost first: a null in the pattern
     * accepts only an unnamed entry at any index, and any other string must equal the member name.
     */
    public static boolean pathMatches(Deque<PathElement> pathStack, List<String> expectedNames) {
        if (pathStack.size() != expectedNames.size()) {
            return false;
        }

        int i = 0;
        for (PathElement element : pathStack) {
            String expectedName = expectedNames.get(i++);
            if (expectedName == null) {
                if (!element.isIndex()) {
                    return false;
                }
            } else if (!Objects.equals(expectedName, element.getName())) {
                return false;
            }
        }
        return true;
    }
}
