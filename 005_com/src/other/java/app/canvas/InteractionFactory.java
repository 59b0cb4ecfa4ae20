package app.canvas;

/**
 * A factory for interactions.
 */
public interface InteractionFactory {

	/**
	 * Creates an {@link Interaction} instance for the given view at the
	 * specified coordinates.
	 * 
	 * @param view the {@link DrawingView} which received the event
	 * @param x the x-coordinate of the event
	 * @param y the y-coordinate of the event
	 * @param handle the {@link Handle} involved in the interaction
	 * @return an {@link Interaction} instance
	 */
	Interaction createInteraction(DrawingView view, double x, double y, Handle handle);

}
