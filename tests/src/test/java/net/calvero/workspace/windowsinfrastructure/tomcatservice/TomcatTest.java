/*
 * Two checks on the wstomcat service. The first launches Host in a child JVM with wstomcat and a
 * Probe service, waits for Tomcat to answer HTTP on port 8080, then writes pause, continue, status
 * and quit to the child's stdin. It then checks the exit code, Probe's output, the status line and
 * that the port has closed. The second, in this JVM, registers IReconfigureNotification clients at
 * several priorities and checks the order and filtering of Reconfigure broadcasts.
 */
package net.calvero.workspace.windowsinfrastructure.tomcatservice;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.net.ConnectException;
import java.net.HttpURLConnection;
import java.net.Socket;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.TimeUnit;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import net.calvero.workspace.windowsagent.host.Host;
import net.calvero.workspace.windowsagent.orchestrator.IService;
import net.calvero.workspace.windowsagent.orchestrator.MessageHandler;
import net.calvero.workspace.windowsagent.orchestrator.PropertyBag;
import net.calvero.workspace.windowsagent.orchestrator.WorkItem;

import org.junit.jupiter.api.Test;

/**
 * The wstomcat service under the stand-in host, and its Reconfigure relay.
 */
class TomcatTest {

    /** Started beside wstomcat in the host's process: a client that prints what it hears. */
    public static class Probe implements IService {
        public boolean Init(String name) {
            // Runs in the child process, so the PAUSE and CONTINUE events this client receives
            // show on the child's output, which the test reads.
            TomcatWorkItem.AddClient((event, parameters) -> System.out.println("probe heard " + event));
            return true;
        }
        public boolean Exit() { return true; }
        public void Pause() { }
        public void Continue() { }
        public WorkItem CreateWorkItem() { return null; }
    }

    /**
     * Polls every 10 ms for up to 500 rounds, about five seconds, and returns quietly if the count
     * is not reached; the assertion after it reports the shortfall.
     */
    private static void waitFor(List<String> lines, int count) throws InterruptedException {
        for (int i = 0; i < 500 && lines.size() < count; i++) {
            Thread.sleep(10);
        }
    }

    @Test
    void wstomcatRunsTomcatUnderTheHostUntilQuit() throws Exception {
        // Prefers surefire's test class path, so the child JVM sees the same classes as the test,
        // Tomcat included.
        String classPath = System.getProperty("surefire.test.class.path", System.getProperty("java.class.path"));
        // After the Host class, the arguments come in pairs of service name and slash-separated
        // class name; stderr is merged into stdout so a single reader sees everything.
        Process host = new ProcessBuilder(new File(System.getProperty("java.home"), "bin/java").getPath(),
                "-Dcatalina.base=" + new File("../002_calvero").getCanonicalPath(),
                "-Djava.library.path=" + System.getProperty("java.library.path"), "-cp", classPath,
                Host.class.getName(), "wstomcat", "net/calvero/workspace/windowsinfrastructure/tomcatservice/TomcatService",
                "Probe", Probe.class.getName().replace('.', '/')).redirectErrorStream(true).start();
        // A StringBuffer, because the reader thread appends while the test thread reads.
        StringBuffer output = new StringBuffer();
        Thread reader = new Thread(() -> new BufferedReader(new InputStreamReader(host.getInputStream())).lines()
                .forEach(line -> output.append(line).append('\n')));
        reader.start();
        try {
            int status = -1;
            // Up to 120 tries 500 ms apart, about a minute; a ConnectException means nothing is
            // listening yet, and any other IOException fails the test.
            for (int i = 0; i < 120 && status < 0; i++) {
                try {
                    status = ((HttpURLConnection) new URL("http://localhost:8080/").openConnection()).getResponseCode();
                } catch (ConnectException e) {
                    Thread.sleep(500);
                }
            }
            assertEquals(404, status, "Tomcat answers, with no application deployed");
            Thread.sleep(1500);

            Writer commands = new OutputStreamWriter(host.getOutputStream());
            // All commands are sent at once with quit last, so status is printed before the child
            // exits.
            commands.write("pause wstomcat\ncontinue wstomcat\nstatus\nquit\n");
            commands.flush();
            assertTrue(host.waitFor(60, TimeUnit.SECONDS), output.toString());
            reader.join(5000);
        } finally {
            // Keeps a hung child from outliving the test; on a child that has already exited it
            // has no effect.
            host.destroyForcibly();
        }

        assertEquals(0, host.exitValue());
        String text = output.toString();
        // PAUSE must appear and come before CONTINUE; the contains check is needed because a
        // missing PAUSE gives indexOf -1, which would pass the comparison.
        assertTrue(text.indexOf("probe heard PAUSE") < text.indexOf("probe heard CONTINUE")
                && text.contains("probe heard PAUSE"), text);
        Matcher status = Pattern.compile("wstomcat \\S+ ready=true paused=false pulses=(\\d+)").matcher(text);
        // A positive pulses count shows the service ran its periodic work before quit.
        assertTrue(status.find() && Integer.parseInt(status.group(1)) > 0, text);
        // After quit, port 8080 must refuse connections.
        assertThrows(ConnectException.class, () -> new Socket("localhost", 8080).close());
    }

    @Test
    void reconfigureReachesEveryClientInPriorityOrder() throws Exception {
        List<String> heard = Collections.synchronizedList(new ArrayList<>());
        // late is registered twice, once without a priority and once at 2000. The expected order
        // shows lower numbers served first, equal priorities in registration order, and the
        // registration without a number placed with DEFAULT_PRIORITY.
        IReconfigureNotification late = (event, parameters) -> heard.add("late " + event);
        IReconfigureNotification thrower = (event, parameters) -> {
            heard.add("thrower");
            // thrower's exception does not stop delivery to the last client.
            throw new IllegalStateException("deliberate");
        };
        IReconfigureNotification early = (event, parameters) -> heard.add("early " + event + " " + parameters.get("k", null));
        TomcatWorkItem.AddClient(late);
        TomcatWorkItem.AddClient(thrower, TomcatWorkItem.DEFAULT_PRIORITY);
        TomcatWorkItem.AddClient(early, 10);
        TomcatWorkItem.AddClient(late, 2000);

        PropertyBag body = new PropertyBag();
        body.add("k", "v");
        // The body arrives as the parameters, so early prints v.
        MessageHandler.BroadcastMsg("Reconfigure", "CHANGED", body);
        waitFor(heard, 4);
        assertEquals(List.of("early CHANGED v", "late CHANGED", "thrower", "late CHANGED"), heard);

        // Only the first of the two registrations goes.
        heard.clear();
        TomcatWorkItem.RemoveClient(late);
        // Other is not delivered at all, while the lowercase reconfigure is. early prints null
        // because no body was sent.
        MessageHandler.BroadcastMsg("Other", "IGNORED", null);
        MessageHandler.BroadcastMsg("reconfigure", "AGAIN", null);
        waitFor(heard, 3);
        // The extra 200 ms after the three lines gives a stray delivery of IGNORED time to land in
        // heard and fail the comparison.
        Thread.sleep(200);
        assertEquals(List.of("early AGAIN null", "thrower", "late AGAIN"), heard);
    }
}
