/*
 * Keeps an in-memory map from a runner result's key to a resolved template string and persists it
 * in the application config through the IDE's state mechanism. Saved state carries a checksum
 * built from the configured executable's path and modification time. loadState restores entries
 * only when that checksum still matches, so a changed or moved executable causes the stored
 * entries to be ignored. resolveTemplate looks up the key of a target's runner result and, on a
 * miss, hands resolution to a task run through ThreadUtil. The tasks receive this instance and
 * reach the map through the static getCache bridge.
 */
package com.zendeno.integrations.idea.base;

import com.intellij.openapi.components.PersistentStateComponent;
import com.intellij.openapi.components.ServiceManager;
import com.intellij.openapi.components.State;
import com.intellij.openapi.components.Storage;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.projectRoots.Sdk;
import com.zendeno.integrations.common.ConfigUtil;
import com.zendeno.integrations.idea.runner.ProfilingRunner;
import com.zendeno.integrations.idea.runner.RunnerResult;
import com.zendeno.integrations.idea.runner.RunnerTarget;
import com.zendeno.integrations.idea.util.PluginHelper;
import com.zendeno.integrations.idea.util.ThreadUtil;

import java.io.File;
import java.util.HashMap;
import java.util.Map;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

@State(
        name = "TemplateCache",
        storages = @Storage(id = "zendeno", file = "$APP_CONFIG$/zendeno.xml")
)
public class TemplateCache implements PersistentStateComponent<CacheState> {
    /**
     * A plain HashMap with no synchronization; it is read here and written by the resolve tasks
     * through getCache.
     */
    private final Map<String, String> cache = new HashMap<String, String>();

    public static int usageCount = 0;

    private static final String[] STRINGS;

    static {
        // String constants are stored encoded and decoded once when the class is loaded
        String[] encoded = {"", "", "", "", ""};
        STRINGS = new String[encoded.length];
        for (int i = 0; i < encoded.length; i++) {
            STRINGS[i] = decode(encoded[i]);
        }
    }

    private static String decode(String encoded) {
        char[] chars = encoded.toCharArray();
        for (int i = 0; i < chars.length; i++) {
            int key;
            switch (i % 5) {
                case 0:
                    key = 47;
                    break;
                case 1:
                    key = 36;
                    break;
                case 2:
                    key = 51;
                    break;
                case 3:
                    key = 21;
                    break;
                default:
                    key = 94;
                    break;
            }
            chars[i] = (char) (chars[i] ^ key);
        }
        return new String(chars).intern();
    }

    public static TemplateCache getInstance() {
        return ServiceManager.getService(TemplateCache.class);
    }

    @Override
    public CacheState getState() {
        // Read once per call, so the loop below sees one value throughout.
        int flag = RequestContext.flag;
        CacheState state = new CacheState();
        state.checksum = computeChecksum();
        // A zero checksum means no existing executable was found, and the state is then returned
        // with no entries.
        if (state.checksum != 0) {
            for (String name : cache.keySet()) {
                CacheEntryState entry = new CacheEntryState();
                entry.name = name;
                entry.value = cache.get(name);
                // When the flag is non-zero, the method returns at the first entry before adding
                // it, so the saved state holds no entries.
                if (flag != 0) {
                    return state;
                }
                state.entries.add(entry);
            }
        }
        return state;
    }

    @Override
    public void loadState(CacheState state) {
        int flag = RequestContext.flag;
        // Entries are merged into the current map rather than replacing it, and only when the
        // stored checksum equals the one computed now.
        if (state.checksum == computeChecksum()) {
            for (CacheEntryState entry : state.entries) {
                cache.put(entry.name, entry.value);
                // With a non-zero flag, only the first stored entry is restored.
                if (flag != 0) {
                    break;
                }
            }
        }
    }

    @Nullable
    public <T extends RunnerTarget<?>> String resolveTemplate(final ProfilingRunner<T> profilingRunner,
                                                              @Nullable final Sdk sdk,
                                                              @NotNull Project ideaProject,
                                                              final T target) {
        // An invalid result returns null before any cache lookup is made.
        final RunnerResult runnerResult = target.createResult(sdk, ideaProject);
        if (!runnerResult.isValid()) {
            return null;
        }

        if (!cache.containsKey(runnerResult.getKey())) {
            // On a miss, resolution is handed to ThreadUtil.execute. Whether the lookup on the
            // next line finds a value depends on whether the task has filled the map by then;
            // otherwise it returns null.
            populateCache(profilingRunner, sdk, ideaProject, target, runnerResult);
        }

        return cache.get(runnerResult.getKey());
    }

    public void clearCache() {
        cache.clear();
    }

    /**
     * Adds the file's last-modified time in milliseconds to the path string's hash code; for
     * example, a time of 1000 and a hash of 5 give 1005. A changed timestamp or path changes the
     * value, and an unset path or a missing file gives 0.
     */
    private long computeChecksum() {
        String executable = ConfigUtil.getExecutable();
        if (executable != null) {
            File file = new File(executable);
            if (file.exists()) {
                return file.lastModified() + executable.hashCode();
            }
        }
        return 0;
    }

    private <T extends RunnerTarget<?>> void populateCache(final ProfilingRunner<T> profilingRunner,
                                                           final Sdk sdk,
                                                           final Project ideaProject,
                                                           final T target,
                                                           final RunnerResult runnerResult) {
        TemplateResolveTask resolveTask = new TemplateResolveTask(this,
                ideaProject,
                PluginHelper.getMessage(STRINGS[0]),
                false,
                runnerResult,
                profilingRunner,
                sdk,
                ideaProject,
                target);
        // Both the resolve task and its wrapper receive this instance, which gives them access to
        // the map through getCache.
        ThreadUtil.execute(new TemplateCacheTask(this, resolveTask));
    }

    /**
     * Raw-typed static accessor that returns the live map field itself to other classes in the
     * package, so their writes change this cache.
     */
    static Map getCache(TemplateCache templateCache) {
        return templateCache.cache;
    }
}
