package net.calvero.workspace.windowsagent.host;

import java.io.BufferedReader;
import java.io.InputStreamReader;

import net.calvero.workspace.windowsagent.orchestrator.MessageHandler;
import net.calvero.workspace.windowsagent.orchestrator.PropertyBag;

/**
 * STAND-IN for the part of the agent's framework that starts services: started by stubs/host as
 * {@code Host NAME CLASS [NAME CLASS]...}, it starts each service through
 * MessageHandler.startService and then reads typed commands from stdin:
 * <pre>
 * send QUEUE HINT [name=value]...    prints the result code and the response
 * post QUEUE HINT [name=value]...
 * broadcast CLASS NAME [name=value]...
 * pause NAME | continue NAME
 * status                             services, ready, paused, pulses
 * channels | abort HANDLE            the open channels; the far end of one drops
 * quit                               MessageHandler.bridgeShutdown, then returns
 * </pre>
 */
public class Host {

    public static void main(String[] args) throws Exception {
        for (int i = 0; i + 1 < args.length; i += 2) {
            boolean started = MessageHandler.startService(args[i], args[i + 1]);
            System.out.println(args[i] + (started ? " started" : " failed to start"));
        }
        BufferedReader in = new BufferedReader(new InputStreamReader(System.in));
        String line;
        while ((line = in.readLine()) != null) {
            String[] words = line.trim().split("\\s+");
            try {
                if (words[0].equals("quit")) {
                    break;
                }
                run(words);
            } catch (RuntimeException e) {
                System.out.println("Failed: " + e);
            }
        }
        MessageHandler.bridgeShutdown();
    }

    private static void run(String[] words) {
        switch (words[0]) {
        case "":
            break;
        case "send": {
            PropertyBag response = new PropertyBag();
            int result = MessageHandler.SendMsg(words[1], words[2], bag(words), response);
            System.out.println(new PropertyBag().formatError(result) + " " + response);
            break;
        }
        case "post":
            MessageHandler.PostMsg(words[1], words[2], bag(words));
            break;
        case "broadcast":
            MessageHandler.BroadcastMsg(words[1], words[2], bag(words));
            break;
        case "pause":
        case "continue":
            System.out.println(Framework.pause(words[1], words[0].equals("pause")) ? "ok" : "No service " + words[1]);
            break;
        case "status":
            System.out.print(Framework.status());
            break;
        case "channels":
            System.out.print(Framework.channels());
            break;
        case "abort":
            System.out.println(Framework.abortChannel(Long.parseLong(words[1])) ? "aborted" : "No channel " + words[1]);
            break;
        default:
            System.out.println("Unknown command: " + words[0]);
        }
    }

    /** The name=value words from the fourth on, as a bag of strings. */
    private static PropertyBag bag(String[] words) {
        PropertyBag bag = new PropertyBag();
        for (int i = 3; i < words.length; i++) {
            int eq = words[i].indexOf('=');
            bag.add(eq < 0 ? words[i] : words[i].substring(0, eq), eq < 0 ? "" : words[i].substring(eq + 1));
        }
        return bag;
    }
}
