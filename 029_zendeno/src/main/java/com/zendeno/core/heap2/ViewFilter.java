/*
 * Parses comma-separated filter text into class filter definitions and matches paths against them.
 * The wildcard matcher it uses is built from the options' case sensitivity. The static writers
 * serialize a filter as a flag, a definition count and each definition, and writeNullableFilter
 * adds a leading presence flag. All parsing happens at construction, so the definition list is
 * fixed for the life of the object.
 */
package com.zendeno.core.heap2;

import com.welneria.framework.listener.FilterOptions;
import com.zendeno.agent.io.AgentDataOutput;
import com.zendeno.agent.probe.filter.FilterSource;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Objects;

public class ViewFilter implements FilterSource {

    /**
     * A null filter writes false and a count of zero, so readers see the same layout as for a
     * filter with no definitions.
     */
    public static void writeFilter(ViewFilter filter, AgentDataOutput out) throws IOException {
        if (filter == null) {
            out.writeBoolean(false);
            out.writeInt(0);
        } else {
            out.writeBoolean(!filter.isWildcardEnabled());
            out.writeInt(filter.getDefinitions().size());
            for (ClassFilterType.FilterDefinition definition : filter.getDefinitions()) {
                definition.writeTo(out);
            }
        }
    }

    /**
     * A presence flag is written first and the body follows only when it is true, so null and
     * empty filters both produce a single false.
     */
    public static void writeNullableFilter(ViewFilter filter, AgentDataOutput out) throws IOException {
        boolean exists = filter != null && !filter.hasNoDefinitions();
        out.writeBoolean(exists);
        if (exists) {
            writeFilter(filter, out);
        }
    }

    private final String inputText;
    private final List<ClassFilterType.FilterDefinition> definitions;
    private final com.zendeno.agent.util.ProfileSettings.WildcardMatcher wildcardOptions;
    private FilterOptions options;

    public ViewFilter(String inputText, FilterOptions options) {
        this.options = options;
        // Null text is treated as empty, which yields an empty immutable definition list.
        if (inputText == null) {
            inputText = "";
        }
        this.inputText = inputText;
        this.wildcardOptions = new com.zendeno.agent.util.ProfileSettings.WildcardMatcher(options.isCaseSensitive(), false);
        if (!inputText.isEmpty()) {
            definitions = new ArrayList<>();
            // Each comma-separated part is parsed on its own, and parts for which parseFilter
            // returns null are dropped, so "com.a.*,com.b" gives at most two definitions.
            String[] parts = inputText.split(",");
            for (String part : parts) {
                ClassFilterType.FilterDefinition definition = ClassFilterType.parseFilter(part, options);
                if (definition != null) {
                    definitions.add(definition);
                }
            }
        } else {
            definitions = Collections.emptyList();
        }
    }

    @Override
    public String getInputText() {
        return inputText;
    }

    public FilterOptions getOptions() {
        return options;
    }

    public List<ClassFilterType.FilterDefinition> getDefinitions() {
        return definitions;
    }

    public boolean isWildcardEnabled() {
        return wildcardOptions.isCaseSensitive();
    }

    public boolean hasNoDefinitions() {
        return definitions.isEmpty();
    }

    /**
     * A null path counts as PROFILED; otherwise resolution over the definitions starts from
     * ClassFilterLevel.NONE.
     */
    public ClassFilterType matchPath(String path) {
        if (path == null) {
            return ClassFilterType.PROFILED;
        }
        return ClassFilterType.resolve(definitions, path, ClassFilterLevel.NONE, wildcardOptions, false);
    }

    /**
     * True only when resolution gives PROFILED, which includes null paths.
     */
    public boolean matches(String path) {
        return matchPath(path) == ClassFilterType.PROFILED;
    }

    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        ViewFilter that = (ViewFilter) o;
        // Two filters whose text is empty are equal regardless of their options.
        if (Objects.equals(inputText, that.inputText) && Objects.equals(inputText, ""))
            return true;
        return Objects.equals(inputText, that.inputText) && Objects.equals(definitions, that.definitions)
                && Objects.equals(wildcardOptions, that.wildcardOptions) && Objects.equals(options, that.options);
    }

    public int hashCode() {
        return Objects.hash(inputText, definitions, wildcardOptions, options);
    }

    public String toString() {
        return "ViewFilter{" +
                "inputText='" + inputText + '\'' +
                ", definitions=" + definitions +
                ", wildcardOptions=" + wildcardOptions +
                '}';
    }

    /**
     * Shared empty filter built with default options; it has no definitions.
     */
    public static final ViewFilter EMPTY = new ViewFilter("", new FilterOptions());
}
