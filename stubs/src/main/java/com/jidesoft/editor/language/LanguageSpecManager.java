// Stand-in for the commercial JIDE class of this name (com.jidesoft.editor.language), written only with the members this project calls.
package com.jidesoft.editor.language;

import com.jidesoft.editor.tokenmarker.CTokenMarker;
import com.jidesoft.editor.tokenmarker.JavaTokenMarker;
import java.util.LinkedHashMap;
import java.util.Map;

/** The known languages by name ("Java", "C"). */
public class LanguageSpecManager {
    private static final LanguageSpecManager INSTANCE = new LanguageSpecManager();
    private final Map<String, LanguageSpec> specs = new LinkedHashMap<>();

    private LanguageSpecManager() {
        String delimiters = ",;:.(){}[]+-/%<=>!&|^~*\"'";
        specs.put("Java", new LanguageSpec("Java", JavaTokenMarker::new, "//", "/*", "*/", delimiters));
        specs.put("C", new LanguageSpec("C", CTokenMarker::new, "//", "/*", "*/", delimiters));
    }

    public static LanguageSpecManager getInstance() {
        return INSTANCE;
    }

    /** The language of that name, or null. */
    public LanguageSpec getLanguageSpec(String name) {
        return specs.get(name);
    }
}
