/*
 * Keeps a static, priority-ordered registry of IReconfigureNotification clients and fans events
 * out to them. The first AddClient starts TomcatBroadcastService by reference. BroadcastHandler
 * forwards Reconfigure events to notifyClasses, which TomcatService also calls directly for PAUSE
 * and CONTINUE. A read-write lock lets notifications run concurrently, while adding and removing
 * clients is exclusive.
 */
package net.calvero.workspace.windowsinfrastructure.tomcatservice;

import org.apache.log4j.Logger;
import net.calvero.workspace.windowsagent.orchestrator.MessageHandler;
import net.calvero.workspace.windowsagent.orchestrator.PropertyBag;
import net.calvero.workspace.windowsagent.orchestrator.WorkItem;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Iterator;
import java.util.List;
import java.util.concurrent.locks.ReentrantReadWriteLock;

public class TomcatWorkItem extends WorkItem
{
   private static final Logger log = Logger.getLogger(TomcatWorkItem.class);
   /**
    * Sorted by ascending priority after every add; shared by all instances and guarded by lock.
    */
   private static final List<ClientEntry> clients = new ArrayList<ClientEntry>();

   public static final int DEFAULT_PRIORITY = 1000;
   private static final ReentrantReadWriteLock lock = new ReentrantReadWriteLock();
   /**
    * Read without synchronization in AddClient as a fast path; startService checks it again under
    * the class monitor.
    */
   private static boolean started = false;

   public static void AddClient(IReconfigureNotification client)
   {
      AddClient(client, DEFAULT_PRIORITY);
   }

   public static void AddClient(IReconfigureNotification client, int priority)
   {
      if (log.isTraceEnabled())
      {
         log.trace("AddClient: client=" + client);
      }

      if (!started)
      {
         startService();
      }

      lock.writeLock().lock();
      try
      {
         clients.add(new ClientEntry(priority, client));
         // Ascending order means lower numbers are notified first. With one entry at 1000 and a
         // new one added at 500, the list becomes 500, 1000. Collections.sort is stable, so equal
         // priorities keep their registration order.
         Collections.sort(
         clients, new Comparator<ClientEntry>()
         {
            private int compareEntries(ClientEntry c1, ClientEntry c2)
            {
               return c1.priority == c2.priority ? 0 : (c1.priority > c2.priority ? 1 : -1);
            }

            public int compare(ClientEntry o1, ClientEntry o2)
            {
               return compareEntries(o1, o2);
            }
         });
      }
      finally
      {
         lock.writeLock().unlock();
      }
   }

   public static void RemoveClient(IReconfigureNotification client)
   {
      lock.writeLock().lock();
      try
      {
         // Removes only the first entry holding this exact instance, compared by identity rather
         // than equals. A client added twice stays registered once, and an unknown client is
         // ignored.
         for (Iterator<ClientEntry> iterator = clients.iterator(); iterator.hasNext();)
         {
            ClientEntry clientEntry = iterator.next();
            if (clientEntry.client == client)
            {
               iterator.remove();
               break;
            }
         }
      }
      finally
      {
         lock.writeLock().unlock();
      }
   }

   protected static void notifyClasses(String eventName, PropertyBag parameters)
   {
      // Every callback runs under the read lock. A callback that calls AddClient or RemoveClient
      // on the same thread would block, because a read-lock holder cannot acquire the write lock.
      lock.readLock().lock();
      try
      {
         if (log.isTraceEnabled())
         {
            log.trace("notifyClasses: eventName=" + eventName + ", parameters=" + parameters + ", clients=" + clients);
         }
         // notify all clients about the specified event
         for (ClientEntry entry : clients)
         {
            final IReconfigureNotification client = entry.client;
            try
            {
               client.onReconfigure(eventName, parameters);
            }
            catch (final Throwable e)
            {
               // One failing client does not stop the others: the exception is logged and the loop
               // continues. An Error, however, is rethrown after logging, which ends delivery to
               // the remaining clients.
               log.error("Uncaught exception while sending " + eventName + " notification: " + e);
               if (log.isDebugEnabled())
               {
                  log.debug("Exception in " + client.getClass() + ".onReconfigure(" + eventName + "). Attached stacktrace: ",
                     e);
               }
               if (e instanceof java.lang.Error)
               {
                  throw (Error) e;
               }
            }
         }
      }
      finally
      {
         lock.readLock().unlock();
      }
   }

   public void BroadcastHandler(String eventClass, String eventName, PropertyBag parameters)
   {
      // Only Reconfigure messages, matched in any case, are forwarded, each with its event
      // name.
      if (eventClass.equalsIgnoreCase("Reconfigure"))
      {
         notifyClasses(eventName, parameters);
      }
   }

    //Start service if not already started
   private static synchronized void startService()
   {
      log.trace("In startService()");
      // This second check runs under the class monitor, so once one caller has succeeded,
      // concurrent first calls from AddClient do not start the service again.
      if (started)
      {
         log.trace("startService(): service already started");
         return;
      }
      log.debug("Start Tomcat Broadcast service");
      if (MessageHandler.startServiceByRef(TomcatBroadcastService.SERVICE_NAME, TomcatBroadcastService.class))
      {
         //ok only if MessageHandler.startServiceByRef returns true. 
         //Otherwise startService can be called again via AddClient.
         started = true;
         log.debug("Started Tomcat Broadcast service");
      }
   }

   /**
    * Pairs a client with its delivery priority; any int is accepted, and duplicates of either
    * field are allowed.
    */
   private static class ClientEntry
   {
      private final int priority;
      private final IReconfigureNotification client;

      private ClientEntry(int priority, IReconfigureNotification client)
      {
         this.priority = priority;
         this.client = client;
      }
   }
}
