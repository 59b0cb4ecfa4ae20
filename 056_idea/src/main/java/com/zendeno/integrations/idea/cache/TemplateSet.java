package com.zendeno.integrations.idea.cache;

import java.util.EnumMap;
import java.util.Map;

/**
 * The command line templates of one JVM, one for each {@link TemplateKey}.
 */
class TemplateSet {
    private final Map<TemplateKey, String> templates = new EnumMap<TemplateKey, String>(TemplateKey.class);

    String get(TemplateKey key) {
        return templates.get(key);
    }

    void set(TemplateKey key, String template) {
        templates.put(key, template);
    }

    /**
     * Whether there is a non-empty template for every key.
     */
    boolean isComplete() {
        for (TemplateKey key : TemplateKey.values()) {
            String template = templates.get(key);
            if (template == null || template.length() == 0) {
                return false;
            }
        }
        return true;
    }
}
