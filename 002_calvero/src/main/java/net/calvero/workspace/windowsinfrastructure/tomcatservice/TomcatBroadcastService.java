/*
 * Minimal orchestrator service that exists to supply TomcatWorkItem instances from CreateWorkItem;
 * TomcatWorkItem starts it by reference when the first client registers. Init reports success,
 * Exit returns false, and Pause and Continue do nothing.
 */
package net.calvero.workspace.windowsinfrastructure.tomcatservice;

import net.calvero.workspace.windowsagent.orchestrator.IService;
import net.calvero.workspace.windowsagent.orchestrator.WorkItem;

public class TomcatBroadcastService implements IService
{
   public static final String SERVICE_NAME = "TomcatBroadcastService";

   public TomcatBroadcastService()
   {
   }

   public boolean Init(String serviceName)
   {
      return true;
   }

   public boolean Exit()
   {
      return false;
   }

   public void Pause()
   {
   }

   @Override
   public void Continue()
   {
   }

   @Override
   public WorkItem CreateWorkItem()
   {
      return new TomcatWorkItem();
   }
}
