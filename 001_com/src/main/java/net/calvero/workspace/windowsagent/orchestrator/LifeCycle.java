package net.calvero.workspace.windowsagent.orchestrator;

import com.vmware.vdi.orchestratorj.utils.JavaNativeLoader;

/**
 * Tells the host how a service's life goes: that it is ready, and that it is still alive.
 */
public class LifeCycle {
    public static native void serviceReady (String serviceName);

    public static native void servicePulse (String serviceName);

    static {
        JavaNativeLoader.loadLibrary();
    }
}
