// Stand-in for the IDE's look-and-feel manager, which only the IntelliJ IDEA host supplies.
package com.intellij.ide.ui;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import javax.swing.UIManager;

public class LafManager {
    private static final LafManager INSTANCE = new LafManager();
    private final List<LafManagerListener> listeners = new CopyOnWriteArrayList<>();

    public static LafManager getInstance() {
        return INSTANCE;
    }

    public void addLafManagerListener(LafManagerListener listener) {
        listeners.add(listener);
    }

    public void removeLafManagerListener(LafManagerListener listener) {
        listeners.remove(listener);
    }

    public UIManager.LookAndFeelInfo getCurrentLookAndFeel() {
        javax.swing.LookAndFeel laf = UIManager.getLookAndFeel();
        return laf == null ? null : new UIManager.LookAndFeelInfo(laf.getName(), laf.getClass().getName());
    }

    public void setCurrentLookAndFeel(UIManager.LookAndFeelInfo info) throws Exception {
        UIManager.setLookAndFeel(info.getClassName());
        for (LafManagerListener listener : listeners) {
            listener.lookAndFeelChanged(this);
        }
    }
}
