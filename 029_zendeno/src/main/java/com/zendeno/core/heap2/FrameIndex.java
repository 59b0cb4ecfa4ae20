package com.zendeno.core.heap2;

/**
 * What a method descriptor knows of its declaring class: how its frames are recorded, whether it is
 * a native library, and the class that stands for it (the loader class, else itself).
 */
public interface FrameIndex {

    FrameType getCumulationMode();

    boolean isNativeLibrary();

    ClassRecord getBaseClass();
}
