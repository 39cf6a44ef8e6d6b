package net.calvero.workspace.windowsagent.properties;

/**
 * Native binding of the agent's configuration store (the registry), by root path and property
 * name. With checkPolicies, a policy value set for the same root and name wins.
 */
public class WSPropertiesNative {
	public static native boolean flushToDisk(String root);

	public static native String getProperty(String root, String name, String defaultValue, boolean checkPolicies);

	public static native String getPropertyEx(String root, String name, String defaultValue, boolean checkPolicies);

	public static native boolean setProperty(String root, String name, String value);

	static {
		System.loadLibrary("wsproperties");
	}
}
