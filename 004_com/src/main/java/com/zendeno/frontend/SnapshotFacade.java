/*
 * Keeps a shared list of recent snapshots under the "/com/zendeno/snapshots" node and exposes it
 * in two ways. Static save and remove calls are keyed by file path. A RecentStore bridge reads and
 * clears that same list, but its put opens a snapshot instead of recording one.
 */
package com.zendeno.frontend;

import com.welneria.framework.gui.history.RecentList;
import com.welneria.framework.gui.history.RecentStore;
import com.zendeno.core.snapshot.SnapshotOptions;

import java.io.File;
import java.util.List;
import java.util.Map;

public class SnapshotFacade {
    /**
     * put is overridden to do nothing, so entries reach this list only through store in
     * saveSnapshot.
     */
    private static RecentList snapshotManager = new RecentList("/com/zendeno/snapshots") {
        @Override
        public void put(String key, Map<String, String> data) {}
    };

    private SnapshotFacade() {}

    public static RecentStore createBridge(SnapshotOpener opener) {
        return new RecentStore() {
            @Override
            public void clear() {
                snapshotManager.clear();
            }

            @Override
            public List<String> getRecent() {
                return snapshotManager.getRecent();
            }

            @Override
            public void put(String key, Map<String, String> data) {
                // The bridge's put turns the map back into SnapshotOptions and opens the file
                // through the opener; nothing is written to the list.
                SnapshotOptions snapshot = SnapshotOptions.fromMap(data);
                opener.openSnapshot(new File(key), snapshot);
            }

            @Override
            public Map<String, String> get(String key) {
                return snapshotManager.get(key);
            }
        };
    }

    public static void saveSnapshot(File file, Map<String, String> data) {
        // The key is file.getPath(), so one file reached by differently spelled paths gets
        // separate entries, and removeSnapshot must use the same spelling to remove it.
        snapshotManager.store(file.getPath(), data);
    }

    public static void removeSnapshot(File file) {
        snapshotManager.remove(file.getPath());
    }

    public interface SnapshotOpener {
        void openSnapshot(File file, SnapshotOptions options);
    }
}
