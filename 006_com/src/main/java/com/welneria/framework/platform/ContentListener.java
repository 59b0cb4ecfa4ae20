package com.welneria.framework.platform;

/**
 * Told when the content of an editor changes (any edit of its text).
 */
public interface ContentListener {

    void contentChanged();
}
