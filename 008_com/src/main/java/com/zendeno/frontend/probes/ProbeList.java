/*
 * Shows the probes in a combo box and remembers the selection per session in user Preferences.
 * reloadProbes rebuilds the model from every ProbeType, keeping the selected probe. It also passes
 * each existing card's current view name to the new item as a pending selection. updateProbes
 * merges payload entries: matching items are initialised, unknown ones are created and appended,
 * and both may be registered with the host. Changing the selection shows the probe's card through
 * the host and saves its key.
 */
package com.zendeno.frontend.probes;

import com.zendeno.core.model.PayloadEntry;
import com.zendeno.frontend.FrontendApplication;
import com.zendeno.model.ProbeType;
import com.welneria.framework.gui.SwingLafUtils;
import com.sylanex.ui.AppContext;

import java.awt.BorderLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.prefs.Preferences;

import javax.swing.DefaultComboBoxModel;
import javax.swing.JComboBox;
import javax.swing.JPanel;

public class ProbeList extends JPanel {

	private JComboBox combo;
	private ProbeListPanel host;
	/**
	 * Maps a probe's type code to its item; reloadProbes rebuilds it and updateProbes adds to it.
	 */
	private Map<Integer, ProbeItem> probeById = new HashMap<Integer, ProbeItem>();

	public ProbeList(ProbeListPanel host) {
		this.host = host;
		combo = SwingLafUtils.applyComboBoxStyle(new JComboBox());
		combo.setName("probeSelector");
		combo.setRenderer(new ProbeCellRenderer(this));
		// updateHistory is true only when the host reports no selected view name. Otherwise the
		// named child view is selected inside the new probe. The selection is saved in both cases.
		combo.addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent e) {
				String name = host.getSelectedProbeName();
				deselectProbe(name == null);
				if (name != null) {
					getSelectedProbe().selectChild(name, true);
				}
				saveSelection();
			}
		});
		reloadProbes();
		setLayout(new BorderLayout());
		add(combo, BorderLayout.CENTER);
		// The first item sizes the combo's width; this must come after reloadProbes so the model
		// already has items.
		combo.setPrototypeDisplayValue(combo.getItemAt(0));
		combo.setMaximumRowCount(20);
	}

	public ProbeItem getProbe(int id) {
		return probeById .get(id);
	}

	public ProbeListPanel getHost() {
		return host;
	}

	public void reloadProbes() {
		// These are read before the model is replaced so that the selection and each card's
		// current view carry over to the new items.
		ProbeItem probe = getSelectedProbe();
		Map<String, String> snapshot = snapshotDescriptions();
		ProbeComboBoxModel model = new ProbeComboBoxModel();
		probeById.clear();
		for (ProbeType type : ProbeType.values()) {
			ProbeListItem item = new ProbeListItem(type, host.getContext());
			model.addElement(item);
			String key = item.getKey();
			if (probe != null && key.equals(probe.getKey())) {
				model.setSelectedItem(item);
			}
			String value = snapshot.get(key);
			item.setPendingSelection(value);
			probeById.put(item.getType(), item);
		}
		combo.setModel(model);
	}

	private void saveSelection() {
		// In test mode the selection is neither saved nor restored.
		if (FrontendApplication.useTestMode()) { return; }
		getPreferences().put(getSessionKey(), getSelectedProbe().getKey());
	}

	public void restoreSelection() {
		if (FrontendApplication.useTestMode()) { return; }
		// The key is the session id; with no stored value, null reaches selectProbe and the
		// selection is left unchanged.
		selectProbe(getPreferences().get(getSessionKey(), null));
	}

	public boolean selectProbe(String key) {
		if (key != null) {
			ProbeItem found = findProbe(key);
			if (found != null) {
				combo.setSelectedItem(found);
			}
		}
		// True only when the selected probe now has exactly this key; a null key gives false.
		return getSelectedProbe().getKey().equals(key);
	}

	private String getSessionKey() {
		return host.getContext().getSettings2().getSessionId();
	}

	private Preferences getPreferences() {
		// The node path is user root, then the application id, then "selectedProbes".
		return Preferences.userRoot().node(AppContext.current().getId()).node("selectedProbes");
	}

	private Map<String, String> snapshotDescriptions() {
		Map<String, String> result = new HashMap<String, String>();
		for (int i = 0, count = combo.getItemCount(); i < count; ++i) {
			ProbeItem item = (ProbeItem) combo.getItemAt(i);
			ProbeCard list = item.getCard();
			if (list != null) {
				result.put(item.getKey(), list.getCurrentName());
			}
		}
		return result;
	}

	public void clearSelection() {
		deselectProbe(true);
	}

	public void deselectProbe(boolean updateHistory) {
		ProbeItem item = getSelectedProbe();
		if (item != null) {
			host.showProbeCard(item, false, updateHistory);
			host.updateToolbar();
		}
	}

	public ProbeItem getSelectedProbe() {
		return (ProbeItem) combo.getSelectedItem();
	}

	public void updateProbes(List<PayloadEntry> list) {
		for (PayloadEntry entry : list) {
			String key = entry.getProbeKey();
			boolean exists = false;
			for (int index = 0, count = combo.getItemCount(); index < count; ++index) {
				ProbeItem item = (ProbeItem) combo.getItemAt(index);
				if (item.getKey().equals(key)) {
					// init returning true is the only case where an existing item is passed to
					// host.addProbe.
					if (item.init(entry, host)) {
						host.addProbe(item);
					}
					exists = true;
					break;
				}
			}
			if (!exists) {
				ProbeItem item = ProbeItem.create(entry, host);
				combo.addItem(item);
				// New items are registered under the entry's probe id, while reloadProbes keys
				// items by their getType code.
				probeById.put(entry.getProbeId(), item);
				host.addProbe(item);
			}
		}
	}

	public ProbeItem findProbe(String key) {
		for (int index = 0, count = combo.getItemCount(); index < count; ++index) {
			ProbeItem item = (ProbeItem) combo.getItemAt(index);
			if (item.getKey().equals(key)) { return item; }
		}
		return null;
	}

	private int indexOfProbe(String key) {
		for (int index = 0, count = combo.getItemCount(); index < count; ++index) {
			if (((ProbeItem) combo.getItemAt(index)).getKey().equals(key)) { return index; }
		}
		return -1;
	}

	public void fireProbesChanged(List<String> probeKeys) {
		ProbeComboBoxModel model = (ProbeComboBoxModel) combo.getModel();
		if (probeKeys != null) {
			for (String key : probeKeys) {
				int index = indexOfProbe(key);
				if (index > -1) {
					model.fireContentsChanged(model, index, index);
				}
			}
		} else {
			// A null list refreshes every row; on an empty model the range becomes 0 to -1.
			model.fireContentsChanged(model, 0, model.getSize() - 1);
		}
	}

	private static class ProbeComboBoxModel extends DefaultComboBoxModel {
		// overridden so that the enclosing class can fire change events
		@Override
		protected void fireContentsChanged(Object source, int index0, int index1) {
			super.fireContentsChanged(source, index0, index1);
		}
	}
}
