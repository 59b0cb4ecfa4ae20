package com.app.core;

import java.awt.Dialog;
import java.awt.GraphicsEnvironment;
import java.awt.Toolkit;

/**
 * Features of the running Java runtime and toolkit that not every platform supports.
 */
public class JavaFeatures {

    private JavaFeatures() {
    }

    /**
     * True when windows can be excluded from the blocking of application-modal dialogs.
     */
    public static boolean supportsModalExclusion() {
        return !GraphicsEnvironment.isHeadless() &&
                Toolkit.getDefaultToolkit().isModalExclusionTypeSupported(Dialog.ModalExclusionType.APPLICATION_EXCLUDE);
    }
}
