/*
 * On a view switch, moves the controller's listeners to the new view only while active. It records
 * the new view in every case.
 */
package app.layout3;

class ViewChangeListener implements ModeHolder {
	private final GraphEditController owner;

	ViewChangeListener(GraphEditController owner) {
		this.owner = owner;
	}

	public void viewChanged(Element2 newView) {
		if (GraphEditController.isEditorActive(owner)) {
			owner.detachView(GraphEditController.getCurrentView(owner));
			owner.attachView(newView);
		}
		GraphEditController.setCurrentView(owner, newView);
	}
}
