package com.zendeno.attach.process;

import com.zendeno.attach.JvmInfo;

/**
 * A JVM that can be chosen as an attach target, with a readable description.
 */
public interface ProcessTarget extends JvmInfo {

    String getDescription();
}
