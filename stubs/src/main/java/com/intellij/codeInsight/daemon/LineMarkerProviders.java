// Stand-in for the IDE's registry of gutter marker providers by language, which only the IntelliJ IDEA host supplies.
package com.intellij.codeInsight.daemon;

import com.intellij.lang.Language;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

public class LineMarkerProviders {
    public static final LineMarkerProviders INSTANCE = new LineMarkerProviders();

    private final Map<String, List<LineMarkerProvider>> providers = new ConcurrentHashMap<>();

    /** The providers registered for the language, followed by those for any language. */
    public List<LineMarkerProvider> allForLanguageOrAny(Language language) {
        List<LineMarkerProvider> result = new ArrayList<>();
        if (language != null) {
            result.addAll(providers.getOrDefault(language.getId(), new CopyOnWriteArrayList<>()));
        }
        result.addAll(providers.getOrDefault("any", new CopyOnWriteArrayList<>()));
        return result;
    }
}
