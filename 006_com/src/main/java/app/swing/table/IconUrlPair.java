/*
 * Holds an icon together with a URL. Equality compares the URLs' external forms when both pairs
 * have one, and falls back to the icons otherwise.
 */
package app.swing.table;

import java.net.URL;

import javax.swing.Icon;

/**
 * A place holder for an icon and its URL.
 */
public class IconUrlPair {

    private Icon icon;
    private URL url;

    public IconUrlPair(Icon icon, URL url) {
        this.icon = icon;
        this.url = url;
    }

    public Icon getIcon() {
        return icon;
    }

    public URL getUrl() {
        return url;
    }

    /**
     * Empty only when both parts are null.
     */
    public boolean isEmpty() {
        return url == null && icon == null;
    }

    public boolean equals(Object obj) {
        if (this == obj) {
            return true;
        } else if (obj == null || getClass() != obj.getClass()) {
            return false;
        } else {
            IconUrlPair pair = (IconUrlPair) obj;
            // When both URLs are set, their external forms alone decide and the icons are not
            // compared; otherwise the icons must be equal or both null.
            if (url != null && pair.url != null) {
                return url.toExternalForm().equals(pair.url.toExternalForm());
            } else if (icon != null ? !icon.equals(pair.icon) : pair.icon != null) {
                return false;
            } else {
                return true;
            }
        }
    }

    /**
     * Combines the two hashes as 31 * icon + url text, using zero for a missing part.
     */
    public int hashCode() {
        return 31 * (icon != null ? icon.hashCode() : 0) + (url != null ? url.toExternalForm().hashCode() : 0);
    }
}
