/*
 * Orders files by path length, longest first, so deeper directories sort ahead of their parents;
 * for example, a/b/c comes before a/b.
 */
package com.zendeno.installer;

import java.io.File;
import java.util.Comparator;

class ZendeNoUninstallAction$3$1
        implements Comparator<File> {

    final ZendeNoUninstallAction$3 this$0;

    ZendeNoUninstallAction$3$1(ZendeNoUninstallAction$3 jprofileruninstallaction_3) {
        this.this$0 = jprofileruninstallaction_3;
    }

    public int compare(File o1, File o2) {
        return o2.getPath().length() - o1.getPath().length();
    }
}
