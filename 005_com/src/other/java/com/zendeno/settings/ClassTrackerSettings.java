/*
 * Stores the class tracker's object scope, liveness mode and list of class or package selections
 * inside a classTracker element. Reading finds that element either right under the given element
 * or under a viewSettings child, replaces the selection list, and rebuilds each selection from its
 * tag name. Writing leaves out enums still at their defaults, and leaves out the selections
 * wrapper when the list is empty.
 */
package com.zendeno.settings;

import com.zendeno.backend.MessageBundle;

import com.zendeno.core.calltree.request.LivenessMode;
import com.zendeno.views.options.ObjectScope;

import java.util.ArrayList;
import java.util.List;

import org.jdom2.Element;

public class ClassTrackerSettings extends AbstractPathSettings {

     /**
      * Base for one named selection; the concrete subclass picks the XML tag and the display
      * label. Equality needs the same concrete class and the same name, so a class and a package
      * both named com.x differ, while hashCode uses only the name, which stays consistent with
      * that.
      */
     public static abstract class TrackerSelection extends AbstractPathSettings {

         private String name = "";

         public String getName() {
             return name;
         }

         public void setName(String s) {
             name = s;
         }

         protected abstract String getTagName();

         @Override
         public void readSettings(Element element) {
             name = readString(element, NAME_ATTR, name);
         }

         @Override
         public void writeSettings(Element element) {
             // Creates its own tag and appends it to the given parent, so each call adds one more
             // sibling; readSettings instead receives that tag itself.
             Element child = new Element(getTagName());
             writeAttribute(child, NAME_ATTR, name);
             element.addContent(child);
         }

         @Override
         public boolean equals(Object o) {
             if (this == o) return true;
             if (o == null || getClass() != o.getClass()) return false;
             TrackerSelection that = (TrackerSelection)o;
             if (!name.equals(that.name)) return false;
             return true;
         }

         @Override
         public int hashCode() {
             return name.hashCode();
         }

         public String describe() {
             return getLabel() + " " + name;
         }

         protected abstract String getLabel();
     }

     public static class ClassSelection extends TrackerSelection {

         @Override
         protected String getTagName() {
             return CLASS_SELECTION_TAG;
         }

         @Override
         protected String getLabel() {
             return MessageBundle.getMessage("class.feed.label");
         }
     }

     public static class PackageSelection extends TrackerSelection {

         @Override
         protected String getTagName() {
             return PACKAGE_SELECTION_TAG;
         }

         @Override
         protected String getLabel() {
             return MessageBundle.getMessage("package.feed.label");
         }
     }

	private static final String TRACKER_TAG = "classTracker";
	private static final String SELECTIONS_TAG = "selections";
	private static final String CLASS_SELECTION_TAG = "classSelection";
	private static final String PACKAGE_SELECTION_TAG = "packageSelection";
	private static final String NAME_ATTR = "name";
	private static final String OBJECT_SCOPE_TAG = "objectScopeSelection";
	private static final String LIVENESS_TAG = "livenessTypeSelection";
	private static final ObjectScope DEFAULT_OBJECT_SCOPE = ObjectScope.ALL_OBJECTS;
	private static final LivenessMode DEFAULT_LIVENESS = LivenessMode.LIVE;

	private List<TrackerSelection> selections = new ArrayList<>();
	private ObjectScope objectScope = DEFAULT_OBJECT_SCOPE;
	private LivenessMode liveness = DEFAULT_LIVENESS;

	public List<TrackerSelection> getSelections() {
		return selections;
	}

	public void setSelections(List<TrackerSelection> selections) {
		this.selections = selections;
	}

	public ObjectScope getObjectScope() {
		return objectScope;
	}

	public void setObjectScope(ObjectScope objectScope) {
		this.objectScope = objectScope;
	}

	public LivenessMode getLiveness() {
		return liveness;
	}

	public void setLiveness(LivenessMode liveness) {
		this.liveness = liveness;
	}

	@Override
	public void writeSettings(Element element) {
		Element child = new Element(TRACKER_TAG);
		writeEnumIfChanged(child, OBJECT_SCOPE_TAG, objectScope, DEFAULT_OBJECT_SCOPE);
		writeEnumIfChanged(child, LIVENESS_TAG, liveness, DEFAULT_LIVENESS);
		// An empty list writes no selections element, and reading that back leaves the list empty.
		if (!selections.isEmpty()) {
			Element selectionsNode = new Element(SELECTIONS_TAG);
			for (TrackerSelection selection : selections) {
				selection.writeSettings(selectionsNode);
			}
			child.addContent(selectionsNode);
		}
		addElementIfPresent(child, element);
	}

	@Override
	public void readSettings(Element element) {
		// The base settings are read from the outer element before the tracker child is looked up.
		super.readSettings(element);
		Element child = element.getChild(TRACKER_TAG);
		if (child == null) {
			// older settings keep the tracker inside the view settings
			Element viewSettings = element.getChild("viewSettings");
			if (viewSettings == null) {
				return;
			} else {
				child = viewSettings.getChild(TRACKER_TAG);
				if (child == null) {
					return;
				}
			}
		}
		unwrapRoot(child);
	}

	private void unwrapRoot(Element child) {
		objectScope = (ObjectScope) readEnum(child, OBJECT_SCOPE_TAG, objectScope);
		liveness = (LivenessMode) readEnum(child, LIVENESS_TAG, liveness);
		// Cleared before the selections node is checked, so a tracker element without one ends
		// with no selections, even if some were set before.
		selections.clear();
		Element selectionsNode = child.getChild(SELECTIONS_TAG);
		if (selectionsNode == null) {
			return;
		}
		for (Element selectionNode : selectionsNode.getChildren()) {
			TrackerSelection selection;
			switch (selectionNode.getName()) {
				case CLASS_SELECTION_TAG:
					selection = new ClassSelection();
					break;
				case PACKAGE_SELECTION_TAG:
					selection = new PackageSelection();
					break;
				default:
					// Unknown tag names are skipped instead of failing the read.
					continue;
			}
			selection.readSettings(selectionNode);
			selections.add(selection);
		}
	}
}
