package com.zendeno.frontend.viewsettings;

import com.zendeno.frontend.SessionFrame;

/**
 * A <code>SettingsPage</code> returns <code>true</code> from <code>isStale()</code> if a displayed view needs to be
 * regenerated. The flag is reset whenever the page is shown.
 */
public abstract class SettingsPage extends NoticeComponent<SessionFrame> {

    /**
     * Cleared each time the page becomes visible, so it reflects only changes made since the page
     * was last shown.
     */
    private boolean stale;

    protected SettingsPage(SessionFrame parent) {
        super(parent);
    }

    @Override
    public void setVisible(boolean visible) {
        if (visible) {
            // The reset happens before super.setVisible, so anything triggered by showing the page
            // already sees the cleared flag.
            stale = false;
        }
        super.setVisible(visible);
    }

    /**
     * @return true if a displayed view needs to be regenerated
     */
    public boolean isStale() {
        return stale;
    }

    protected void setStale(boolean stale) {
        this.stale = stale;
    }
}
