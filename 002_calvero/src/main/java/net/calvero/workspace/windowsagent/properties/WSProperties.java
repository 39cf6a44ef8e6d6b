/*
 * Reads and writes settings through WSPropertiesNative under a configuration path fixed at
 * construction, passing a flag that says whether policies are checked. The typed getters fetch the
 * string form with a null default and parse it, falling back to the caller's default.
 */
package net.calvero.workspace.windowsagent.properties;

public class WSProperties {
	String configPath;
	boolean checkPolicies;

	public static final String NO_VAL = "---NOVAL---" ; 

	public WSProperties(String path) {
		// Appends the Configuration subkey and enables checkPolicies.
		configPath = path + "\\Configuration";
		checkPolicies = true;
	}

	public WSProperties(String path, boolean usePolicy) {
		configPath = path;
		checkPolicies = usePolicy;
	}
	
	public boolean flushToDisk() {
		return WSPropertiesNative.flushToDisk(configPath);
	}

	public String getProperty(String key) {

		return WSPropertiesNative.getProperty(configPath, key, null, checkPolicies);
	}
	
	public String getPropertyEx(String section, String key, String defaultValue) {
		
		// Uses the given section instead of configPath.
		return WSPropertiesNative.getPropertyEx(section, key, defaultValue, checkPolicies);
		
	}

	public String getProperty(String key, String defaultValue) {
		return WSPropertiesNative.getProperty(configPath, key, defaultValue, checkPolicies);
	}

	public int getProperty(String key, int defaultValue) {
		String val = getProperty(key, null);

		if (val == null)
			return defaultValue;

		// Text that is not an integer, such as "abc", yields defaultValue.
		try {
			return Integer.parseInt(val);
		} catch (NumberFormatException e) {
		}

		return defaultValue;
	}

	public boolean getProperty(String key, boolean defaultValue) {
		String val = getProperty(key, null);

		if (val == null)
			return defaultValue;

		// Matching ignores case, so "YES" is true.
		if ("true".equalsIgnoreCase(val) || "yes".equalsIgnoreCase(val)
				|| "on".equalsIgnoreCase(val))
			return true;

		// Numeric text counts as true unless it is zero: "2" gives true, "0" gives false.
		try {
			return Integer.parseInt(val) != 0;
		} catch (NumberFormatException e) {
		}

		// Any other text, such as "off", gives false rather than defaultValue.
		return false;
	}

	public boolean setProperty(String key, String value) {
		return WSPropertiesNative.setProperty(configPath, key, value);
	}

}
