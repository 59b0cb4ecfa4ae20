// Stand-in for the IDE's window manager, which only the IntelliJ IDEA host supplies.
package com.intellij.openapi.wm;

import com.intellij.openapi.project.Project;

import java.awt.Frame;
import java.awt.Window;

public class WindowManager {
    private static final WindowManager INSTANCE = new WindowManager();

    public static WindowManager getInstance() {
        return INSTANCE;
    }

    public Window suggestParentWindow(Project project) {
        for (Frame frame : Frame.getFrames()) {
            if (frame.isShowing()) {
                return frame;
            }
        }
        return new Frame();
    }
}
