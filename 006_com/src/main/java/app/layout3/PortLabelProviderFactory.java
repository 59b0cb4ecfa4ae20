/*
 * Gives back the PortLabelProvider tied to this factory.
 */
package app.layout3;

public interface PortLabelProviderFactory
{

    public abstract PortLabelProvider getProvider();
}
