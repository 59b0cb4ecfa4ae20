package com.zendeno.integrations.idea.cache;

import java.util.HashMap;
import java.util.Map;

/**
 * The stored templates of one JVM: its key and the templates by {@link TemplateKey} name.
 */
public class TemplateEntry {
    public String name;
    public Map<String, String> map = new HashMap<String, String>();
}
