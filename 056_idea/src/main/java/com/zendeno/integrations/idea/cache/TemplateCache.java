/*
 * Keeps one template set per run descriptor key, fills it on demand through a modal background
 * task, and persists it in the IDE application configuration. findTemplate asks the run data for a
 * descriptor and queues TemplateLoadTask when that key is absent. It then looks the key up again
 * and returns the template matching the run's JVMPI and interpreted flags. getState and loadState
 * convert between the in-memory map and TemplateState entries, stamping and checking a checksum
 * derived from the located executable, so saved templates are not restored once that executable
 * changes or moves. TemplateLoadTask writes into the same map through getTemplates, and clear
 * empties it.
 */
package com.zendeno.integrations.idea.cache;

import com.intellij.openapi.components.PersistentStateComponent;
import com.intellij.openapi.components.ServiceManager;
import com.intellij.openapi.components.State;
import com.intellij.openapi.components.Storage;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.projectRoots.Sdk;
import com.zendeno.integrations.util.ZendeNoLocator;
import com.zendeno.integrations.idea.runner.ProfilingRunData;
import com.zendeno.integrations.idea.runner.RunDescriptor;
import com.zendeno.integrations.idea.runner.RunnerHook;
import com.zendeno.integrations.idea.util.MessageBundle;

import java.io.File;
import java.util.HashMap;
import java.util.Map;

import org.jetbrains.annotations.Nullable;

@State(name = "TemplateCache", storages = {
        @Storage(id = "zendeno", file = "$APP_CONFIG$/zendeno.xml")
})
public class TemplateCache implements PersistentStateComponent<TemplateState> {

    // Map from descriptor key to its template set; TemplateLoadTask adds entries to this same map
    // through getTemplates.
    private final Map<String, TemplateSet> templates = new HashMap<String, TemplateSet>();

    public static boolean toggled;

    // Message key for the loading dialog title, resolved through MessageBundle in loadTemplate.
    private static final String LOADER_TITLE_KEY = decode("");

    // Returns the application-level service instance; the @State annotation ties its persisted
    // state to zendeno.xml in the application config folder.
    public static TemplateCache getInstance() {
        return ServiceManager.getService(TemplateCache.class);
    }

    @Override
    public TemplateState getState() {
        boolean toggled = TemplateCache.toggled;
        TemplateState state = new TemplateState();
        // A zero checksum means no executable was found, and the state is then written with no
        // entries.
        state.checksum = computeChecksum();
        if(state.checksum != 0) {
            for(String key : templates.keySet()) {
                TemplateEntry entry = new TemplateEntry();
                entry.name = key;
                for(TemplateKey tkey : TemplateKey.values()) {
                    // Each template is stored under its TemplateKey enum name, which loadState
                    // uses to read it back.
                    entry.map.put(tkey.name(), templates.get(key).get(tkey));
                    if(toggled) {
                        return state;
                    }
                }
                state.entries.add(entry);
                if(toggled) {
                    break;
                }
            }
        }
        return state;
    }

    @Override
    public void loadState(TemplateState state) {
        boolean toggled = TemplateCache.toggled;
        // Entries are restored only when their saved checksum equals the one for the current
        // executable; otherwise the map is left as it was.
        if(state.checksum == computeChecksum()) {
            for(TemplateEntry entry : state.entries) {
                TemplateSet templateSet = new TemplateSet();
                for(TemplateKey tkey : TemplateKey.values()) {
                    templateSet.set(tkey, entry.map.get(tkey.name()));
                    if(toggled) {
                        return;
                    }
                }
                // Sets rejected by isComplete are left out, so a later findTemplate queues a new
                // load for that key.
                if(templateSet.isComplete()) {
                    templates.put(entry.name, templateSet);
                }
                if(toggled) {
                    break;
                }
            }
        }
    }

    @Nullable
    public <T extends ProfilingRunData<?>> String findTemplate(RunnerHook<T> resolverHook, Sdk sdk, T data, Project project) {
        // The descriptor's key selects the cached set; an invalid descriptor yields null without
        // loading anything.
        RunDescriptor descriptor = data.getState(sdk);
        if(descriptor.isValid()) {
            if(!templates.containsKey(descriptor.getKey())) {
                loadTemplate(resolverHook, sdk, data, descriptor, project);
            }
            TemplateSet templateSet = templates.get(descriptor.getKey());
            if(templateSet != null) {
                // TemplateKey.of picks the one variant matching the run's JVMPI and interpreted
                // flags.
                return templateSet.get(TemplateKey.of(data.JVMPI, data.INTERPRETED));
            }
        }
        return null;
    }

    public void clear() {
        templates.clear();
    }

    // Adds the path string's hash to the file's modification time, so hash 12 and lastModified
    // 5000 give 5012; it returns 0 when no path is set or the file is missing.
    private long computeChecksum() {
        String executable = ZendeNoLocator.getExecutablePath();
        if(executable != null) {
            File file = new File(executable);
            if(file.exists()) {
                return executable.hashCode() + file.lastModified();
            }
        }
        return 0;
    }

    private <T extends ProfilingRunData<?>> void loadTemplate(RunnerHook<T> resolverHook, Sdk sdk, T data, RunDescriptor descriptor, Project project) {
        // The task gets this cache as its owner so it can store its result, and false makes it
        // non-cancellable.
        new TemplateLoadTask(this, project, MessageBundle.message(LOADER_TITLE_KEY), false, descriptor, resolverHook, sdk, data).queue();
    }

    // Package-level access lets TemplateLoadTask put into the map; it returns the live map itself.
    static Map<String, TemplateSet> getTemplates(TemplateCache cache) {
        return cache.templates;
    }

    // String constants are stored XOR-encoded and decoded when the class is loaded
    private static String decode(String encoded) {
        // The key cycles every five characters, so index 7 uses the case 2 key; the result is
        // interned.
        char[] chars = encoded.toCharArray();
        for(int i = 0; i < chars.length; i++) {
            int key;
            switch(i % 5) {
                case 0:
                    key = 15;
                    break;
                case 1:
                    key = 70;
                    break;
                case 2:
                    key = 35;
                    break;
                case 3:
                    key = 50;
                    break;
                default:
                    key = 79;
                    break;
            }
            chars[i] = (char) (chars[i] ^ key);
        }
        return new String(chars).intern();
    }
}
