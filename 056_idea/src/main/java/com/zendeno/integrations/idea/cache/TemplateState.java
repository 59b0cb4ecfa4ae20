package com.zendeno.integrations.idea.cache;

import java.util.ArrayList;
import java.util.List;

/**
 * The stored state of the {@link TemplateCache}. The checksum identifies the profiler executable the templates
 * came from; templates of another executable are not loaded.
 */
public class TemplateState {
    public long checksum;
    public List<TemplateEntry> entries = new ArrayList<TemplateEntry>();
}
