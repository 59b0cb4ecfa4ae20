package app.filter;

/**
 * Supplies the selectable items; they are read and replaced as whole arrays.
 */
interface ItemSource {
	/**
	Returns the items that can be selected.
	*/
	public Object[] getItems();
	
	/**
	Sets all the selectable items available.
	@param items the selectable items
	*/
	public void setItems(Object[] items);
}
