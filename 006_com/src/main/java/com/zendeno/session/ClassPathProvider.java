package com.zendeno.session;

import java.util.List;

/**
 * Supplies the class path entries (path strings) that scripts of a session are compiled against.
 */
public interface ClassPathProvider {
    List getClassPath();
}
