/*
 * Named Javadoc source entry with a title, a URL or local directory, a second name, a required
 * flag and an optional parent entry.
 */
package com.welneria.b.b.settings;

import com.welneria.framework.filedialog.Named;

public interface JavadocConfig extends Named {

    String getTitle();

    String getUrl();
    void setUrl(String url);

    String getDirectory();
    void setDirectory(String directory);

    String getName2();
    void setName2(String name);

    boolean isRequired();
    void setRequired(boolean required);

    JavadocConfig getParent();
}
