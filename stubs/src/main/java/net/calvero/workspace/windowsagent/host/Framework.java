package net.calvero.workspace.windowsagent.host;

import java.net.InetAddress;
import java.net.UnknownHostException;
import java.nio.ByteBuffer;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicLong;

import net.calvero.workspace.windowsagent.orchestrator.ChannelAborted;
import net.calvero.workspace.windowsagent.orchestrator.IResponseFragment;
import net.calvero.workspace.windowsagent.orchestrator.IService;
import net.calvero.workspace.windowsagent.orchestrator.MessageHandler;
import net.calvero.workspace.windowsagent.orchestrator.PropertyBag;
import net.calvero.workspace.windowsagent.orchestrator.WorkItem;
import net.calvero.workspace.windowsagent.orchestrator.binaryResp;

import org.apache.log4j.NDC;

/**
 * STAND-IN for the agent's native message framework, which these machines lack: the bus that
 * starts services and carries their messages, the channels to other machines, the host's record
 * of service life cycles, and the native log. The C library in stubs/native forwards each native
 * method of MessageHandler, sysmsg and LifeCycle to the static method of the same name here. All
 * of it runs in this process: a channel reaches this machine's own queues.
 */
public class Framework {

    /**
     * A queue served on the native side of the framework; only these take binary input and
     * output.
     */
    public interface NativeQueue {
        boolean handle(String hint, PropertyBag body, PropertyBag response, ByteBuffer binaryIn, binaryResp binaryOut);
    }

    private static final String LOCAL = "[local]";

    /** Native-side queues by name. */
    public static final Map<String, NativeQueue> nativeQueues = new ConcurrentHashMap<>();

    private static final Map<String, IService> services = new ConcurrentHashMap<>();
    private static final Set<String> paused = ConcurrentHashMap.newKeySet();
    private static final Set<String> ready = ConcurrentHashMap.newKeySet();
    private static final Map<String, AtomicInteger> pulses = new ConcurrentHashMap<>();
    private static final Set<WorkItem> active = ConcurrentHashMap.newKeySet();
    private static final Map<Long, String> channels = new ConcurrentHashMap<>();
    private static final AtomicLong lastChannel = new AtomicLong();
    private static boolean shutDown = false;

    static {
        nativeQueues.put("KeyVault", new KeyVaultQueue());
    }

    // --- services -------------------------------------------------------------------------------

    public static boolean startServiceNative(String name, String serviceClass, Class<? extends IService> serviceRef) {
        if (isShutDown() || services.containsKey(name)) {
            return false;
        }
        try {
            Class<?> cls = serviceRef != null ? serviceRef : Class.forName(serviceClass.replace('/', '.'));
            IService service = (IService) cls.getDeclaredConstructor().newInstance();
            if (!service.Init(name)) {
                return false;
            }
            return services.putIfAbsent(name, service) == null;
        } catch (ReflectiveOperationException | RuntimeException e) {
            sysmsg("ERROR", "Cannot start service " + name + ": " + e, null);
            return false;
        }
    }

    /**
     * Abandons the work items in progress and calls Exit on every service, once.
     */
    public static void bridgeShutdown() {
        synchronized (Framework.class) {
            if (shutDown) {
                return;
            }
            shutDown = true;
        }
        for (WorkItem item : active) {
            item.AbortHandler();
        }
        services.forEach((name, service) -> {
            try {
                service.Exit();
            } catch (RuntimeException e) {
                sysmsg("ERROR", "Exit of " + name + " failed: " + e, null);
            }
        });
    }

    private static synchronized boolean isShutDown() {
        return shutDown;
    }

    public static boolean connectWSNM() {
        return !isShutDown();
    }

    public static boolean connectWSWC() {
        return !isShutDown();
    }

    public static boolean connectWSNM(String s1, String s2, String s3, String s4) {
        return !isShutDown();
    }

    /** Pauses (or continues) a running service; false when there is none of that name. */
    public static boolean pause(String name, boolean pause) {
        IService service = services.get(name);
        if (service == null) {
            return false;
        }
        if (pause) {
            service.Pause();
            paused.add(name);
        } else {
            service.Continue();
            paused.remove(name);
        }
        return true;
    }

    /** One line a service: its name, class, and whether it is ready, paused, and its pulses. */
    public static String status() {
        StringBuilder sb = new StringBuilder();
        new TreeMap<>(services).forEach((name, service) -> sb.append(String.format(
                "%s %s ready=%b paused=%b pulses=%d%n", name, service.getClass().getName(), ready.contains(name),
                paused.contains(name), pulses.getOrDefault(name, new AtomicInteger()).get())));
        return sb.toString();
    }

    public static void serviceReady(String name) {
        ready.add(name);
    }

    public static void servicePulse(String name) {
        pulses.computeIfAbsent(name, n -> new AtomicInteger()).incrementAndGet();
    }

    // --- messages -------------------------------------------------------------------------------

    private static int deliver(String queue, String hint, PropertyBag body, PropertyBag response, ByteBuffer binaryIn,
            binaryResp binaryOut) {
        if (isShutDown()) {
            return MessageHandler.MsgShuttingDown;
        }
        String name = queue.startsWith(LOCAL) ? queue.substring(LOCAL.length()) : queue;
        PropertyBag in = body != null ? body : new PropertyBag();
        PropertyBag out = response != null ? response : new PropertyBag();
        NativeQueue nativeQueue = nativeQueues.get(name);
        IService service = services.get(name);
        WorkItem item = null;
        if (nativeQueue == null) {
            if (service == null) {
                return MessageHandler.MsgNoQueueHandler;
            }
            item = service.CreateWorkItem();
            if (item == null) {
                return MessageHandler.MsgNoQueueHandler;
            }
            active.add(item);
        }
        try {
            boolean ok = item == null ? nativeQueue.handle(hint, in, out, binaryIn, binaryOut)
                    : item.MessageHandler(hint, in, out);
            return ok ? MessageHandler.MsgOk : MessageHandler.MsgError;
        } catch (RuntimeException e) {
            out.setError(e.toString());
            return MessageHandler.MsgError;
        } finally {
            if (item != null) {
                active.remove(item);
            }
        }
    }

    /** Runs a task on a new thread that carries the sender's NDC. */
    private static void onNewThread(String ndc, Runnable task) {
        new Thread(() -> {
            if (ndc != null) {
                for (String context : ndc.split("\0")) {
                    NDC.push(context);
                }
            }
            task.run();
        }).start();
    }

    public static void PostMsg(String queue, String hint, PropertyBag body, String ndc) {
        onNewThread(ndc, () -> deliver(queue, hint, body, null, null, null));
    }

    public static int SendMsg(String queue, String hint, PropertyBag body, PropertyBag response, String ndc) {
        return deliver(queue, hint, body, response, null, null);
    }

    public static int SendMsg(String queue, String hint, PropertyBag body, PropertyBag response, ByteBuffer binaryIn,
            binaryResp binaryOut, String ndc) {
        return deliver(queue, hint, body, response, binaryIn, binaryOut);
    }

    /** The whole response goes to the fragment callback as one fragment. */
    public static int SendMsg(String queue, String hint, PropertyBag body, PropertyBag response,
            IResponseFragment fragment, Object context, String ndc) {
        int result = deliver(queue, hint, body, response, null, null);
        if (result == MessageHandler.MsgOk && fragment != null) {
            fragment.onResponseFragment(response, context);
        }
        return result;
    }

    /** Each running service's work item gets the broadcast, on a thread of its own. */
    public static void BroadcastMsg(String eventClass, String eventName, PropertyBag body, String ndc) {
        if (isShutDown()) {
            return;
        }
        services.forEach((name, service) -> onNewThread(ndc, () -> {
            WorkItem item = service.CreateWorkItem();
            if (item != null) {
                try {
                    item.BroadcastHandler(eventClass, eventName, body != null ? body : new PropertyBag());
                } catch (RuntimeException e) {
                    sysmsg("ERROR", "Broadcast to " + name + " failed: " + e, ndc);
                }
            }
        }));
    }

    // --- channels -------------------------------------------------------------------------------

    /** @return A new handle when server names this machine, else 0. */
    public static long connectChannel(String server, String authpackage, PropertyBag authparams) {
        if (server == null || isShutDown()) {
            return 0;
        }
        boolean local = server.equalsIgnoreCase("localhost") || server.equals("127.0.0.1") || server.equals("::1");
        try {
            local = local || server.equalsIgnoreCase(InetAddress.getLocalHost().getHostName());
        } catch (UnknownHostException e) {
            // Only the loopback names then.
        }
        if (!local) {
            return 0;
        }
        long handle = lastChannel.incrementAndGet();
        channels.put(handle, server);
        return handle;
    }

    public static void closeChannel(long handle) {
        channels.remove(handle);
    }

    /**
     * The far end of an open channel drops: the handle ends and the bridge hears of it as the
     * native side tells it.
     *
     * @return false when no channel of that handle is open.
     */
    public static boolean abortChannel(long handle) {
        if (channels.remove(handle) == null) {
            return false;
        }
        ChannelAborted.ChannelAbort(handle);
        return true;
    }

    /** The open channels, a line each: handle and server. */
    public static String channels() {
        StringBuilder sb = new StringBuilder();
        new TreeMap<>(channels).forEach((handle, server) -> sb.append(handle).append(' ').append(server).append('\n'));
        return sb.toString();
    }

    public static void PostChannelMsg(long handle, String queue, String hint, PropertyBag body, String ndc) {
        if (channels.containsKey(handle)) {
            PostMsg(queue, hint, body, ndc);
        }
    }

    public static int SendChannelMsg(long handle, String queue, String hint, PropertyBag body, PropertyBag response,
            String ndc) {
        return channels.containsKey(handle) ? SendMsg(queue, hint, body, response, ndc)
                : MessageHandler.MsgRoutingFailed;
    }

    public static int SendChannelMsg(long handle, String queue, String hint, PropertyBag body, PropertyBag response,
            ByteBuffer binaryIn, binaryResp binaryOut, String ndc) {
        return channels.containsKey(handle) ? SendMsg(queue, hint, body, response, binaryIn, binaryOut, ndc)
                : MessageHandler.MsgRoutingFailed;
    }

    public static int SendChannelMsg(long handle, String queue, String hint, PropertyBag body, PropertyBag response,
            IResponseFragment fragment, Object context, String ndc) {
        return channels.containsKey(handle) ? SendMsg(queue, hint, body, response, fragment, context, ndc)
                : MessageHandler.MsgRoutingFailed;
    }

    // --- native log -----------------------------------------------------------------------------

    /** One line on stderr: the level, the NDC in brackets when there is one, and the text. */
    public static void sysmsg(String level, String text, String ndc) {
        System.err.println(level + (ndc == null ? " " : " (" + ndc.replace("\0", ", ") + ") ") + text);
    }
}
