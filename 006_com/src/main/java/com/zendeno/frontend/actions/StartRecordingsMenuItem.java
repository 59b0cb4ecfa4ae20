package com.zendeno.frontend.actions;

import com.zendeno.frontend.FrontendFrame;
import com.zendeno.settings.FeatureSet;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JMenuItem;

/**
 * Item of the "Start Recordings" menu for one recording profile: choosing it switches the
 * recordings of the frame to those the profile lists (ActionRegistry.applySet).
 */
public class StartRecordingsMenuItem extends JMenuItem implements ActionListener {
  private final FeatureSet profile;
  private final FrontendFrame frontend;

  public StartRecordingsMenuItem(FeatureSet profile, FrontendFrame frontend) {
    super(profile.getName());
    this.profile = profile;
    this.frontend = frontend;
    addActionListener(this);
  }

  public void actionPerformed(ActionEvent e) {
    frontend.getInfoPanel().applySet(profile);
  }
}
