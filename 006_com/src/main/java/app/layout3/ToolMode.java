package app.layout3;

/**
 * Values used to describe edit mode
 */
public interface ToolMode
{
	/**
	 * Modes are plain int values, and MODE_IDLE is 0.
	 */
	public static final int MODE_IDLE = 0;
	
	public static final int MODE_PAN = 1;
	
	public static final int MODE_ZOOM = 2;

	public static final int MODE_EDIT = 3;
}
