/*
 * Starts JniTest and parks a 60000 ms wait on another thread, then calls bridgeShutdown. It checks
 * that the wait returns MsgError with Error "Interrupted", that later sends get MsgShuttingDown
 * and that new services are refused.
 */
package net.calvero.workspace.windowsagent.orchestrator;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.Test;

/**
 * bridgeShutdown: Exit on every service wakes a running wait, and the bus refuses what follows.
 * In a JVM of its own, as surefire runs each test class.
 */
class ShutdownTest {

    @Test
    void exitWakesARunningWait () throws Exception {
        assertTrue(MessageHandler.startService("JniTest", "com/vmware/vdi/orchestratorj/utils/JniTestService"));
        PropertyBag body = new PropertyBag();
        body.addInt("Timeout", 60000);
        PropertyBag response = new PropertyBag();
        CompletableFuture<Integer> waiting = CompletableFuture.supplyAsync(
                () -> MessageHandler.SendMsg("JniTest", "wait", body, response));
        // The one-second sleep gives the async send time to reach the service; a send arriving
        // after shutdown would get MsgShuttingDown instead of the interrupted wait.
        Thread.sleep(1000);

        MessageHandler.bridgeShutdown();

        assertEquals(MessageHandler.MsgError, waiting.get(10, TimeUnit.SECONDS));
        assertEquals("Interrupted", response.get("Error", null));
        assertEquals(MessageHandler.MsgShuttingDown, MessageHandler.SendMsg("JniTest", "ping", null, new PropertyBag()));
        assertFalse(MessageHandler.startService("Again", "com/vmware/vdi/orchestratorj/utils/JniTestService"));
        // A second shutdown must not throw.
        MessageHandler.bridgeShutdown();
    }
}
