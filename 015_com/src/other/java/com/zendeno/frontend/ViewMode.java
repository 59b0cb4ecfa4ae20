/*
 * Picks the set of views a session shows, by profile type: each constant builds fresh ProfileView
 * instances, passing the owner and itself. The JFR set leaves out ClassesView, the DATABASES
 * CategoryView and SettingsView, and keeps the others in the same relative order. SessionPanel
 * chooses JFR when the host's profile type is JFR and DEFAULT otherwise, and it rebuilds the views
 * whenever that choice changes.
 */
package com.zendeno.frontend;

import com.zendeno.config.ProbeCategory;
import com.zendeno.frontend.views.CategoryView;
import com.zendeno.frontend.views.ClassesView;
import com.zendeno.frontend.views.HotSpotIgnoreAction;
import com.zendeno.frontend.views.OverviewView;
import com.zendeno.frontend.views.ProfileView;
import com.zendeno.frontend.views.SectionView;
import com.zendeno.frontend.views.SettingsView;
import com.zendeno.frontend.views.TelemetriesView;
import com.zendeno.frontend.views.ThreadsView;

import java.util.Arrays;
import java.util.List;

public enum ViewMode {
    DEFAULT {
        @Override
        public List<ProfileView> createViews(FrontendContext owner) {
            return Arrays.asList(new TelemetriesView(owner, this),
                    new OverviewView(owner, this),
                    new ClassesView(owner, this),
                    new HotSpotIgnoreAction(owner, this),
                    new ThreadsView(owner, this),
                    new SectionView(owner, this),
                    new CategoryView(owner, ProbeCategory.DATABASES, this),
                    new CategoryView(owner, ProbeCategory.PROBES, this),
                    new SettingsView(owner, this));
        }
    },
    JFR {
        @Override
        public List<ProfileView> createViews(FrontendContext owner) {
            return Arrays.asList(new TelemetriesView(owner, this),
                    new OverviewView(owner, this),
                    new HotSpotIgnoreAction(owner, this),
                    new ThreadsView(owner, this),
                    new SectionView(owner, this),
                    new CategoryView(owner, ProbeCategory.PROBES, this));
        }
    };

    /**
     * Every call creates new view instances in a fixed-size list, so a caller that replaces its
     * views must close the old ones, as SessionPanel.onViewsConnected does.
     */
    public abstract List<ProfileView> createViews(FrontendContext owner);

}
