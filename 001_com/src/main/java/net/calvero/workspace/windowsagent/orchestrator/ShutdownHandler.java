package net.calvero.workspace.windowsagent.orchestrator;

/**
 * Run as a JVM shutdown hook, so the bridge's services are stopped when the process exits.
 */
public class ShutdownHandler implements Runnable {
    @Override
    public void run () {
        MessageHandler.bridgeShutdown();
    }
}
