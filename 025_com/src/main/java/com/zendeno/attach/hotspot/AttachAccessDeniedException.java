/*
 * IOException subtype for attach failures where access is denied; NativeAttach.translate creates
 * it from native errors.
 */
package com.zendeno.attach.hotspot;

import java.io.IOException;

public class AttachAccessDeniedException extends IOException {
    public AttachAccessDeniedException(String s) {
        super(s);
    }
}
