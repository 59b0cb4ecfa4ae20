/*
 * Keeps a preferences-backed history of opened snapshot files and exposes it as a RecentHistory
 * whose put opens the snapshot instead of storing it. Entries are keyed by file path. They are
 * written only through saveSnapshot and removed through removeSnapshot, because put on the shared
 * store does nothing.
 */
package com.zendeno.frontend;

import com.welneria.framework.gui.recent.PreferencesHistory;
import com.welneria.framework.gui.recent.RecentHistory;
import com.zendeno.core.snapshot.SnapshotSettings;

import java.io.File;
import java.util.List;
import java.util.Map;

public class SnapshotOpener {
    /**
     * Shared by all callers; its empty put means generic history writes never reach the
     * preferences node.
     */
    private static PreferencesHistory snapshotStore = new PreferencesHistory("/com/zendeno/snapshots") {
        @Override
        public void put(String key, Map<String, String> val) {
            // no-op
        }
    };

    public static RecentHistory createSnapshotAccess(SnapshotHandler snapshotHandler) {
        return new RecentHistory() {
            @Override
            public void clear() {
                snapshotStore.clear();
            }

            @Override
            public List<String> keys() {
                return snapshotStore.keys();
            }

            // Turns the entry's map back into SnapshotSettings and hands the file named by the key
            // to the handler; nothing is recorded here.
            @Override
            public void put(String key, Map<String, String> val) {
                SnapshotSettings snapshotSettings = SnapshotSettings.fromMap(val);
                File snapshotFile = new File(key);
                snapshotHandler.openSnapshot(snapshotFile, snapshotSettings);
            }

            @Override
            public Map<String, String> get(String key) {
                return snapshotStore.get(key);
            }
        };
    }

    public static void saveSnapshot(File snapshotFile, Map<String, String> views) {
        snapshotStore.storeEntry(snapshotFile.getPath(), views);
    }

    public static void removeSnapshot(File snapshotFile) {
        snapshotStore.removeEntry(snapshotFile.getPath());
    }

    private SnapshotOpener() {

    }

    public interface SnapshotHandler {
        void openSnapshot(File snapshotFile, SnapshotSettings snapshotSettings);
    }

}
