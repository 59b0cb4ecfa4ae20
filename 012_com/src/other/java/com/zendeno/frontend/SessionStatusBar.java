/*
 * Status bar that adds three fixed-width labels after the inherited ones: an auto-update
 * countdown, the elapsed session time, and the session state with an icon. The state set through
 * setState decides whether the countdown shows. Only in PROFILING, with an update listener, does
 * remainingSeconds take the listener's value, and only a positive value shows text and a reload
 * icon. Clicking the countdown label refreshes the listener's view, and hovering brightens the
 * icon.
 */
package com.zendeno.frontend;

import com.app.ui.IconEffects;
import com.zendeno.frontend.view.DockableView;

import java.awt.Dimension;
import java.awt.GridBagConstraints;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;

import javax.swing.BorderFactory;
import javax.swing.Icon;
import javax.swing.JLabel;
import javax.swing.border.BevelBorder;

public class SessionStatusBar extends LicenseBanner
{
    /**
     * Session states for setState; any other value changes no label but is still stored.
     */
    public static final int PROFILING = 1;
    public static final int DETACHED = 2;
    public static final int FROZEN = 3;
    public static final int SNAPSHOT = 4;

    private static final Icon attachedIcon = FrontendUtil.loadImage(
            "attached_16.png");
    private static final Icon detachedIcon = FrontendUtil.loadImage(
            "detached_16.png");
    private static final Icon freezeIcon = FrontendUtil.loadImage(
            "freeze_16.png");
    private static final Icon saveIcon = FrontendUtil.loadImage(
            "save_16.png");
    private static final Icon reloadIcon = FrontendUtil.loadImage(
            "reload_16.png");
    /**
     * Last value passed to setState.
     */
    private int state;
    /**
     * Seconds shown in the countdown, set only by refreshUpdateLabel; zero hides the countdown and
     * turns off the click and hover effects.
     */
    private int remainingSeconds;
    private JLabel updateLabel;
    private JLabel timeLabel;
    private JLabel stateLabel;
    private DockableView updateListener;

    /**
     *
     * @param a the frontend window
     */
    public SessionStatusBar(FrontendWindow a)
    {
        // setState reads stateLabel and updateLabel, so those labels must already exist when it
        // runs here.
        super(a);
        setState(DETACHED);
    }

    /**
     * Trigger a refresh of the view that provides the data for the update counter.
     */
    public void triggerUpdate()
    {
        // Does nothing while the countdown is hidden, for example in any state other than
        // PROFILING, or when no listener is set.
        if (remainingSeconds > 0) {
            if (updateListener != null) {
                updateListener.refresh();
            }
        }
    }

    /**
     *
     * @param l DockableView
     */
    public void setUpdateListener(DockableView l)
    {
        this.updateListener = l;
        // Recomputes the countdown, because it depends on the listener as well as on the state.
        refreshUpdateLabel();
    }

    private void refreshUpdateLabel()
    {
        if (updateListener != null && state == PROFILING) {
            // The listener's getDefaultPosition supplies the countdown in seconds; a value of zero
            // or less hides it.
            this.remainingSeconds = updateListener.getDefaultPosition();
        } else {
            this.remainingSeconds = 0;
        }
        if (remainingSeconds > 0) {
            updateLabel.setText(
                    new StringBuffer().append("Auto-update ")
                    .append(remainingSeconds).append(" s").toString());
            // Icon and tooltip are set only when no icon is shown, so an icon already in place,
            // such as the brightened hover icon, is kept.
            if (updateLabel.getIcon() == null) {
                updateLabel.setIcon(reloadIcon);
                updateLabel.setToolTipText("Click to update now");
            }
        } else {
            updateLabel.setText(" ");
            updateLabel.setIcon(null);
            updateLabel.setToolTipText(null);
        }
    }

    /**
     *
     * @return String
     */
    public String getTimeText()
    {
        return timeLabel.getText();
    }

    /**
     *
     * @param secondsSinceStart int
     */
    public void showTime(int secondsSinceStart)
    {
        // A value of -1 blanks the label. Other values are shown as mm:ss only outside viewlet
        // mode; in viewlet mode the label keeps its old text.
        if (secondsSinceStart == -1) {
            this.timeLabel.setText(" ");
        } else {
            if (!FrontendApplication.isViewletMode()) {
                StringBuffer timeString = new StringBuffer();
                // For example, 754 seconds give 12 minutes and 34 seconds, shown as 12:34, and 65
                // give 01:05; minutes are not capped, so 6000 gives 100:00.
                int minutes = secondsSinceStart / 60;
                int seconds = secondsSinceStart - 60 * minutes;
                if (minutes < 10) {
                    timeString.append('0');
                }
                timeString.append(minutes);
                timeString.append(':');
                if (seconds < 10) {
                    timeString.append('0');
                }
                timeString.append(seconds);
                timeLabel.setText(timeString.toString());
            }
        }
    }

    /**
     *
     * @param newState int
     */
    public void setState(int newState)
    {
        this.state = newState;
        // An unmatched value leaves the icon and text as they were.
        if (state == PROFILING) {
            stateLabel.setIcon(attachedIcon);
            stateLabel.setText("Profiling");
        } else if (state == DETACHED) {
            stateLabel.setIcon(detachedIcon);
            stateLabel.setText("Detached");
        } else if (state == FROZEN) {
            stateLabel.setIcon(freezeIcon);
            stateLabel.setText("Frozen");
        } else if (state == SNAPSHOT) {
            stateLabel.setIcon(saveIcon);
            stateLabel.setText("Snapshot");
        }
        // The countdown depends on the state, so it is recomputed after every change.
        refreshUpdateLabel();
    }

    protected void initLabels()
    {
        // Runs the inherited setup first; the three labels built here must exist before
        // configureConstraints adds them and before setState or onInit use them.
        super.initLabels();
        updateLabel = new JLabel(" ");
        updateLabel.setBorder(BorderFactory.createBevelBorder(
                BevelBorder.LOWERED));
        // Each label keeps the preferred height it gets from a one-space text and receives a fixed
        // width of 150, 60 or 150 pixels, used as both minimum and preferred size.
        Dimension size = updateLabel.getPreferredSize();
        size.width = 150;
        updateLabel.setMinimumSize(size);
        updateLabel.setPreferredSize(size);
        updateLabel.setIconTextGap(8);

        timeLabel = new JLabel(" ", JLabel.CENTER);
        timeLabel.setBorder(BorderFactory.createBevelBorder(
                BevelBorder.LOWERED));
        size = timeLabel.getPreferredSize();
        size.width = 60;
        timeLabel.setMinimumSize(size);
        timeLabel.setPreferredSize(size);

        stateLabel = new JLabel(" ");
        stateLabel.setBorder(BorderFactory.createBevelBorder(
                BevelBorder.LOWERED));
        size = stateLabel.getPreferredSize();
        size.width = 150;
        stateLabel.setMinimumSize(size);
        stateLabel.setPreferredSize(size);
        stateLabel.setIconTextGap(8);
    }

    /**
     *
     * @param g GridBagConstraints
     */
    protected void configureConstraints(GridBagConstraints g)
    {
        // Places the labels in three consecutive columns of the row, leaving gridx one past the
        // last for any later component.
        g.fill = GridBagConstraints.NONE;
        add(updateLabel, g);
        g.gridx++;
        add(timeLabel, g);
        g.gridx++;
        add(stateLabel, g);
        g.gridx++;
    }

    protected void onInit()
    {
        super.onInit();
        // Clicking runs triggerUpdate; entering and leaving swap between the brightened and the
        // plain reload icon, but only while the countdown is shown.
        updateLabel.addMouseListener(new MouseAdapter() {
                    public void mouseClicked(MouseEvent event)
                    {
                        triggerUpdate();
                    }

                    public void mouseEntered(MouseEvent event)
                    {
                        if (remainingSeconds > 0) {
                            updateLabel.setIcon(IconEffects.brighten(
                                    reloadIcon,
                                    SessionStatusBar.this));
                        }
                    }

                    public void mouseExited(MouseEvent event)
                    {
                        if (remainingSeconds > 0) {
                            updateLabel.setIcon(reloadIcon);
                        }
                    }
                });
    }
}
