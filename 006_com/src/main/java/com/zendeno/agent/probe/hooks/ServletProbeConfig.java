/*
 * Holds the servlet probe settings: a resolution mode, a comma-separated list of retained
 * parameter names, and the URL-splitting and full-query switches. In ServletProbe, mode 1 records
 * only the URI, mode 2 keeps the retained query parameters, and mode 3 lets a script rewrite the
 * URL. Settings load either from XML attributes through readSettings or from string properties
 * through readFrom, and writeTo stores them back as strings. ServletProbe copies them in
 * setConfiguration, and the script is exposed as the requestResolver property with uri and
 * queryString arguments.
 */
package com.zendeno.agent.probe.hooks;

import com.zendeno.agent.probe.Probe2;
import com.zendeno.agent.triggers.nanoxml.XMLElement;
import com.zendeno.agent.util.Script;

import java.io.IOException;

public class ServletProbeConfig extends Probe2 
{
    private static final String RESOLUTION_KEY = "resolution";

    private static final String RETAINED_PARAMETERS_KEY = "retainedParameters";

    private static final String URL_SPLITTING_KEY = "urlSplitting";

    private static final String FULL_QUERY_KEY = "fullQuery";

    public static final int RESOLUTION_DEFAULT = 1;

    public static final int RESOLUTION_ALTERNATE = 2;

    public static final int RESOLUTION_SCRIPT = 3;
    
    public static final String REQUEST_RESOLVER = "requestResolver";

    private int resolution = RESOLUTION_DEFAULT;

    /**
     * Comma-separated names; ServletProbe turns each one into a name= prefix.
     */
    private String retainedParameters = "";

    private boolean urlSplitting = true;

    private boolean fullQuery = false;

    public ServletProbeConfig() 
    {
	}

	public int getResolution() 
    {
		return this.resolution;
	}

	public void setResolution(int resolution) {
		this.resolution = resolution;
	}

	public boolean isFullQuery() {
		return fullQuery;
	}

	public void setFullQuery(boolean fullQuery) {
		this.fullQuery = fullQuery;
	}

	public String getRetainedParameters() {
		return this.retainedParameters;
	}

	public void setRetainedParameters(String retainedParameters) {
		this.retainedParameters = retainedParameters;
	}

	public Script getRequestResolver() 
    {
		return getScript(REQUEST_RESOLVER);
	}

    @Override
    public void readSettings(XMLElement element) throws IOException 
    {
        super.readSettings(element);
        // Missing attributes reset resolution and the parameter list to their defaults, but the
        // two switches fall back to their current values, so a second readSettings call without
        // them keeps the earlier switch settings.
        this.resolution = element.getIntAttribute(RESOLUTION_KEY, RESOLUTION_DEFAULT);
        this.retainedParameters = element.getStringAttribute(RETAINED_PARAMETERS_KEY, "");
	    this.urlSplitting = element.getBooleanAttribute(URL_SPLITTING_KEY, this.urlSplitting);
	    this.fullQuery = element.getBooleanAttribute(FULL_QUERY_KEY, this.fullQuery);
	}

	@Override
	public void readFrom(Object data) 
    {
	    // Integer.parseInt throws NumberFormatException if the stored resolution is not a number.
	    this.resolution = Integer.parseInt(getProperty(data, RESOLUTION_KEY, String.valueOf(RESOLUTION_DEFAULT)));
	    this.retainedParameters = getProperty(data, RETAINED_PARAMETERS_KEY, "");
	    // Boolean.valueOf is true only for the text true, in any case; any other text gives false.
	    this.urlSplitting = Boolean.valueOf(getProperty(data, URL_SPLITTING_KEY, "true")).booleanValue();
	    this.fullQuery = Boolean.valueOf(getProperty(data, FULL_QUERY_KEY, "false")).booleanValue();
	}

	@Override
	public void writeTo(Object data) 
    {
		// Writes all four settings as strings in the form readFrom parses, so writing and then
		// reading the same data restores them.
		setProperty(data, RESOLUTION_KEY, String.valueOf(this.resolution));
		setProperty(data, RETAINED_PARAMETERS_KEY, this.retainedParameters);
		setProperty(data, URL_SPLITTING_KEY, Boolean.toString(this.urlSplitting));
		setProperty(data, FULL_QUERY_KEY, Boolean.toString(this.fullQuery));
	}

	@Override
	public boolean equals(Object o)
    {
		if (this == o) {
			return true;
        }
		if ((o != null) && (getClass() == o.getClass())) 
        {
			ServletProbeConfig that = (ServletProbeConfig)o;
			if (this.urlSplitting != that.urlSplitting) {
				return false;
            }
            if (this.fullQuery != that.fullQuery)
            {
                return false;
            }
			// Null-safe comparison: two null lists are equal, but a null list and a non-null list
			// are not.
			if (this.retainedParameters != null ? !this.retainedParameters.equals(that.retainedParameters) : that.retainedParameters != null) 
            {
				return false;
            }
			return true;
		}
		return false;
	}

	@Override
	public int hashCode() 
    {
		// Combines the list's hash with 1 or 0 for urlSplitting using the 31 multiplier; for
		// example, a null list with splitting on gives 31*0+1 = 1.
		int result = this.retainedParameters != null ? this.retainedParameters.hashCode() : 0;
		result = 31 * result + (this.urlSplitting ? 1 : 0);
		return result;
	}

	public boolean isUrlSplitting() 
    {
		return this.urlSplitting;
	}

	public void setUrlSplitting(boolean urlSplitting) {
		this.urlSplitting = urlSplitting;
	}

    @Override
    public String[] getPropertyNames()
    {
        return new String[] { REQUEST_RESOLVER };
    }

    @Override
    public Class[] getArgumentTypes(String property)
    {
        // The same two String arguments apply to every property name, in the order uri then
        // queryString given by getArgumentNames, which matches the array DefaultUrlResolver passes
        // to the script.
        return new Class[] { String.class, String.class };
    }

    @Override
    public String[] getArgumentNames(String property)
    {
        return new String[] { "uri", "queryString" };
    }

    @Override
    public Class getArgumentType(String property) 
    {
        return String.class;
    }

	@Override
	public boolean isRequestResolverEnabled(String property)
    {
        // The resolver script is enabled only in resolution 3; any other property defers to the
        // base class.
        if (REQUEST_RESOLVER.equals(property))
        {
            return this.resolution == 3;
        }
        return super.isRequestResolverEnabled(property);
    }
}
