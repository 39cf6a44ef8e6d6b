/*
 * Callback contract through which registered clients receive named reconfiguration events together
 * with their parameters.
 */
package net.calvero.workspace.windowsinfrastructure.tomcatservice;

import net.calvero.workspace.windowsagent.orchestrator.PropertyBag;

public interface IReconfigureNotification
{
   void onReconfigure(String eventName, PropertyBag parameters);
}
