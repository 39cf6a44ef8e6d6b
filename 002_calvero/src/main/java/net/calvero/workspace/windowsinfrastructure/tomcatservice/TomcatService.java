/*
 * Runs Tomcat inside a Windows-agent service. Init waits four seconds, then starts a thread that
 * runs run(). That thread sets up logging if needed, reports the service ready, and calls
 * Catalina's Bootstrap.main with "start" through reflection. The JVM exits once main returns. Exit
 * calls the same main with "stop" on another thread and stops the pulse timer. Pause and Continue
 * flip the static isPaused flag and broadcast PAUSE or CONTINUE to the clients registered with
 * TomcatWorkItem.
 */
package net.calvero.workspace.windowsinfrastructure.tomcatservice;

import com.vmware.vdi.commonutils.PulseTimer;
import com.vmware.vdi.logger.LogLevel;
import com.vmware.vdi.logger.config.impl.LoggerConfigMgr;
import net.calvero.workspace.windowsagent.orchestrator.IService;
import net.calvero.workspace.windowsagent.orchestrator.LifeCycle;
import net.calvero.workspace.windowsagent.orchestrator.PropertyBag;
import net.calvero.workspace.windowsagent.orchestrator.WorkItem;

import java.lang.reflect.Method;

public class TomcatService implements IService, Runnable, Thread.UncaughtExceptionHandler  {

    public static final String WINDOWS_SERVICE_NAME = "wstomcat";
    public static boolean isPaused = false;

    private Thread thread;
    private PulseTimer pulseTimer = new PulseTimer(WINDOWS_SERVICE_NAME, 1000L);

    /**
     * Returns the first public method, inherited ones included, whose name matches, or null if
     * none does. Overloads are not told apart, so a class with several methods of that name yields
     * whichever one getMethods lists first.
     */
    private static Method findMethod(Class clz, String functionName) throws Exception {
        Method[] methods = clz.getMethods();
        for (int i = 0; i < methods.length; i++) {
            if (methods[i].getName().equals(functionName)) {
                return methods[i];
            }
        }
        return null;
    }

    @Override
    public void run()
    {
        // Falls back to a basic INFO-level logger configuration only when no log4j2.xml sits at
        // the classpath root.
        if (TomcatService.class.getResource("/log4j2.xml") == null)
        {
            System.out.println("Using log4j2 BasicConfigurator");
            LoggerConfigMgr.createBasicLoggerConfig(LogLevel.INFO);
        }
        // Readiness is reported before Tomcat is started, so the agent sees the service as ready
        // while Bootstrap is still coming up.
        LifeCycle.serviceReady(WINDOWS_SERVICE_NAME);
        
        String [] param = new String[1];
        param[0] = "start";
        try {
            // Bootstrap is looked up by name at run time, so this class holds no compile-time
            // reference to it; main receives the single argument "start".
            Class clz = Class.forName("org.apache.catalina.startup.Bootstrap");
            Method method = findMethod(clz, "main");
            // The process exits only after main returns normally; on an exception it is printed,
            // with its cause, and the process keeps running.
            method.invoke(null, new Object[]{ param });
            System.exit(0);
        } catch (Exception e) {
            e.printStackTrace(System.out);
        }
    }

    public void ChannelCallback() { }

    public void Pause() {
        // The flag is set before clients are told, so a client reading isPaused during its PAUSE
        // callback already sees true.
        isPaused = true;
        TomcatWorkItem.notifyClasses("PAUSE", new PropertyBag());
    }

    public void Continue() {
        isPaused = false;
        TomcatWorkItem.notifyClasses("CONTINUE", new PropertyBag());
    }

    public WorkItem CreateWorkItem() {
        return null;
    }
    
    // Stops Tomcat on a separate thread
    public boolean Exit() {
        // Mirrors run() with the argument "stop"; Exit does not wait for this thread to finish.
        Thread exitThread = new Thread(new Runnable() {
            public void run() {
                try {
                    Class clz = Class.forName("org.apache.catalina.startup.Bootstrap");
                    Method method = findMethod(clz, "main");
                    String[] param = new String[1];
                    param[0] = "stop";
                    method.invoke(null, new Object[]{ param });
                } catch (Exception e) {
                    e.printStackTrace(System.out);
                }
            }
        }, "ws_tomcatservice_exit");
        exitThread.start();
        // The pulse timer stops right after the stop thread is launched, not after Tomcat has
        // actually shut down.
        pulseTimer.Stop(false);
        return false;
    }

    public boolean Init(String serviceName) {
        // Create Tomcat Start Thread
        thread = new Thread(this, "ws_tomcatservice_init");
        thread.setUncaughtExceptionHandler(this);
        
        try {
            // Blocks the caller of Init for four seconds before the start thread runs; an
            // interrupt only cuts the wait short.
            Thread.sleep(4000L);
        } catch (Exception e) {}
        
        thread.start();
        
        // The pulse timer starts as soon as the start thread is launched, whether or not Tomcat
        // comes up.
        pulseTimer.Start();
        return true;
    }
    
    public void uncaughtException(Thread t, Throwable e){
    }
}
