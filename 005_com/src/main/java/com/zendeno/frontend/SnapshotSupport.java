package com.zendeno.frontend;

import com.welneria.framework.gui.recent.RecentItemListener;
import com.welneria.framework.gui.recent.RecentItemStore;
import com.zendeno.core.profile.DeobfuscationOptions;

import java.io.File;
import java.util.List;
import java.util.Map;

public class SnapshotSupport {

    public interface SnapshotOpener {
        
        public void openSnapshot(File snapshotFileName, DeobfuscationOptions obfuscationOptions);
        
    }
    
    /**
     * One store for the whole class, shared by every listener created below.
     */
    private static RecentItemStore snapshotStore = new RecentItemStore("/com/zendeno/snapshots") {
        // opening is done by the listeners from createSnapshotListener
        @Override
        public void open(String item, Map<String, String> map) {
        }
    };

    public static RecentItemListener createSnapshotListener(final SnapshotOpener opener) {
        return new RecentItemListener() {
            
            @Override
            public void clear() {
                snapshotStore.clear();
            }
            
            @Override
            public List<String> list() {
                return snapshotStore.list();
            }
            
            @Override
            public void open(String item, Map<String, String> map) {
                DeobfuscationOptions obfuscationOptions = DeobfuscationOptions.fromMap(map);
                opener.openSnapshot(new File(item), obfuscationOptions);
            }
            
            @Override
            public Map<String, String> getOptions(String item) {
                return snapshotStore.getOptions(item);
            }
        };
    }

    public static void registerSnapshot(File fileName, Map<String, String> options) {
        snapshotStore.register(fileName.getPath(), options);
    }

    public static void removeSnapshot(File fileName) {
        snapshotStore.remove(fileName.getPath());
    }
        
    private SnapshotSupport() {
    }
    
}
