package app.layout3;

/**
 * Interface for receiving an element
 */
public interface ModeHolder
{
	/** sets the element */
	public void setElement(Element2 e);
}
