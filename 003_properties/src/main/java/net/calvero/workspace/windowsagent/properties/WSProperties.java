/*
 * Reads and writes named string settings under one registry path through WSPropertiesNative, which
 * does the lookup, storing and flushing. Each instance fixes its root path and policy-check flag,
 * and the typed getters add parsing and defaults on top of the string lookup.
 */
package net.calvero.workspace.windowsagent.properties;

public class WSProperties {

    String rootName;
    boolean checkPolicies;
    
    public static final String NO_VAL = "---NOVAL---";
    
    	public WSProperties(String _rootName)   
    	/* _rootName is the path in the registry where 
    	 * my properties are to be looked for */
    	{
    		// Unlike the two-argument constructor, this form appends \Configuration to the path
    		// and turns policy checks on.
    		rootName = _rootName+"\\Configuration";
    		checkPolicies = true;
    	}
    	
    	public WSProperties(String _rootName, boolean _checkPolicies)
    	{
    		rootName = _rootName;
    		checkPolicies = _checkPolicies;
    	}
    	
    	public boolean flushToDisk()
    	{
    		if (WSPropertiesNative.flushToDisk(rootName)) {
    			return true;
    		}
    		return false;
    	}
    	
    	public String getProperty(final String propertyName)
    	{
    		return WSPropertiesNative.getProperty(rootName, propertyName, null, checkPolicies);
    	}
    	
    	public String getPropertyEx(final String root, final String propertyName, final String defaultValue)
    	{
    		// Looks under the caller's root instead of rootName, but still uses this instance's
    		// policy flag.
    		return WSPropertiesNative.getPropertyEx(root, propertyName,
    				defaultValue, checkPolicies);
    	}
    	
    	public String getProperty(final String propertyName, final String defaultValue)
    	{
    		return WSPropertiesNative.getProperty(rootName, propertyName,
    				defaultValue, checkPolicies);
    	}
    	
    	public int getProperty(final String propertyName, final int defaultValue)
    	{
    		// A null default lets a missing value be told apart from a stored one; "42" gives 42,
    		// while "abc" or a missing value gives defaultValue.
    		String prop = getProperty(propertyName, null);
    		if (prop == null)
    		{
    			return defaultValue;
    		}
    		try
    		{
    		return Integer.parseInt(prop);
    		}
    		catch (NumberFormatException e)
    		{
    			return defaultValue;
    		}
    	}
    	
    	public boolean getProperty(final String propertyName, boolean defaultValue)
    	{
    		String prop = getProperty(propertyName, null);
    		if (prop == null)
    		{
    			return defaultValue;
    		}
    		// Case is ignored, so "YES" is true. Numbers count as true when non-zero ("5" is true,
    		// "0" is false), and other text such as "off" gives false rather than defaultValue.
    		if ("true".equalsIgnoreCase(prop) || "yes".equalsIgnoreCase(prop)
    				|| "on".equalsIgnoreCase(prop))
    		{
    			return true;
    		}
    		else
    		{
    			try
    			{
    				return Integer.parseInt(prop) != 0;
    			}
    			catch (NumberFormatException e)
    			{
    				return false;
    			}
    		}
    	}
    	
    	public boolean setProperty(final String propertyName, final String newValue)
    	{
    		return WSPropertiesNative.setProperty(rootName, propertyName, newValue);
    	}
    	
}
