package net.calvero.workspace.windowsagent.orchestrator;

import com.vmware.vdi.orchestratorj.utils.JavaNativeLoader;

import java.nio.ByteBuffer;

/**
 * Static Java side of the native bus. Each public overload attaches the calling thread's log4j NDC
 * through sysmsg.getNDC() and forwards to a private native method.
 */
public class MessageHandler {

    /**
     * Result codes returned by the SendMsg and SendChannelMsg overloads. JniTestService treats
     * only MsgOk as success.
     */
    public static final int MsgOk = 0;
    public static final int MsgError = 1;
    public static final int MsgRoutingFailed = 2;
    public static final int MsgNoQueueHandler = 3;
    public static final int MsgNotAuthorized = 4;
    public static final int MsgTimeout = 5;
    public static final int MsgCancelled = 6;
    public static final int MsgShuttingDown = 7;
    public static final int MsgQueuePaused = 8;
    public static final int MsgSizeTooBig = 9;

    public static void PostMsg (String queue, String hint, PropertyBag body) {
        // The NDC is read here on the calling thread because log4j keeps it per thread.
        PostMsg(queue, hint, body, sysmsg.getNDC());
    }

    private static native void PostMsg (String queue, String hint, PropertyBag body, String ndc);

    public static int SendMsg (String queue, String hint, PropertyBag body, PropertyBag response) {
        return SendMsg(queue, hint, body, response, sysmsg.getNDC());
    }

    private static native int SendMsg (String queue, String hint, PropertyBag body,
            PropertyBag response, String ndc);

    public static int SendMsg (String queue, String hint, PropertyBag body, PropertyBag response,
            ByteBuffer binaryIn, binaryResp binaryOut) {
        return SendMsg(queue, hint, body, response, binaryIn, binaryOut, sysmsg.getNDC());
    }

    private static native int SendMsg (String queue, String hint, PropertyBag body,
            PropertyBag response, ByteBuffer binaryIn, binaryResp binaryOut, String ndc);

    public static int SendMsg (String queue, String hint, PropertyBag body, PropertyBag response,
            IResponseFragment fragment, Object context) {
        return SendMsg(queue, hint, body, response, fragment, context, sysmsg.getNDC());
    }

    private static native int SendMsg (String queue, String hint, PropertyBag body,
            PropertyBag response, IResponseFragment fragment, Object context, String ndc);

    public static void BroadcastMsg (String eventClass, String eventName, PropertyBag body) {
        BroadcastMsg(eventClass, eventName, body, sysmsg.getNDC());
    }

    private static native void BroadcastMsg (String eventClass, String eventName, PropertyBag body,
            String ndc);

    public static native boolean connectWSNM ();

    public static native boolean connectWSWC ();

    public static native boolean connectWSNM (String s1, String s2, String s3, String s4);

    /**
     * Starts a service whose name is {@code serviceName} and whose implementation class (in slash
     * instead of dot format, i.e. {@code foo/bar/fubar/J1Service} is {@code "foo/bar/fubar/J1Service"}) is
     * {@code serviceClass}.
     * <p>Use <b>only</b> if the service's implementation of IService is in the System ClassLoader,
     * if not, use the {@link #startServiceByRef} entry-point.
     *
     * @param serviceName   The name of the service, as it will appear on the bus.
     * @param serviceClass  The implementation class.
     *
     * @return True if service launch was successful, false otherwise.
     */
    public static boolean startService (String serviceName, String serviceClass) {
        return startServiceNative(serviceName, serviceClass, null);
    }

    /**
     * Starts a service whose name is {@code serviceName} and whose implementation instance is created
     * from the class object {@code serviceRef}.
     * <p>Use this method if the service's implementation of IService is in the default ClassLoader,
     * if not, use the simpler entry-point to {@link #startService}.
     *
     * @param serviceName   The name of the service, as it will appear on the bus.
     * @param serviceRef    A Class reference that must extend IService and must have a default constructor.
     *
     * @return True if service launch was successful, false otherwise.
     */
    public static boolean startServiceByRef (String serviceName, Class<? extends IService> serviceRef) {
        // Binary class name in slash form, e.g. foo.bar.J1Service becomes foo/bar/J1Service.
        // Nested classes keep their '$'.
        String serviceClass = serviceRef.getName().replace('.', '/');
        return startServiceNative(serviceName, serviceClass, serviceRef);
    }

    private native static boolean startServiceNative (String serviceName, String serviceClass, Class<? extends IService> serviceRef);

    public static native void bridgeShutdown ();

    // ---------------------------------------------------------------------------------------------

    /**
     * Deprecated: use {@link Channel#connect} instead.
     */
    @Deprecated
    public static native long connectChannel (String server, String authpackage,
            PropertyBag authparams);

    /**
     * Deprecated: use {@link Channel#close} instead.
     */
    @Deprecated
    public static native void closeChannel (long handle);

    public static void PostMsg (Channel channel, String queue, String hint, PropertyBag body) {
        // The Channel's reference is passed as is. Its closed state is not checked here.
        PostChannelMsg(channel.getNativeRef(), queue, hint, body, sysmsg.getNDC());
    }

    /**
     * Deprecated: use the overload which takes a {@link Channel} instead.
     */
    @Deprecated
    public static void PostChannelMsg (long handle, String queue, String hint, PropertyBag body) {
        PostChannelMsg(handle, queue, hint, body, sysmsg.getNDC());
    }

    private static native void PostChannelMsg (long handle, String queue, String hint,
            PropertyBag body, String ndc);

    public static int SendMsg (Channel channel, String queue, String hint, PropertyBag body,
            PropertyBag response) {
        return SendChannelMsg(channel.getNativeRef(), queue, hint, body, response, sysmsg.getNDC());
    }

    /**
     * Deprecated: use the overload which takes a {@link Channel} instead.
     */
    @Deprecated
    public static int SendChannelMsg (long handle, String queue, String hint, PropertyBag body,
            PropertyBag response) {
        return SendChannelMsg(handle, queue, hint, body, response, sysmsg.getNDC());
    }

    private static native int SendChannelMsg (long handle, String queue, String hint,
            PropertyBag body, PropertyBag response, String ndc);

    public static int SendMsg (Channel channel, String queue, String hint, PropertyBag body,
            PropertyBag response, ByteBuffer binaryIn, binaryResp binaryOut) {
        return SendChannelMsg(
                channel.getNativeRef(), queue, hint, body, response, binaryIn, binaryOut,
                sysmsg.getNDC());
    }

    /**
     * Deprecated: use the overload which takes a {@link Channel} instead.
     */
    @Deprecated
    public static int SendChannelMsg (long handle, String queue, String hint, PropertyBag body,
            PropertyBag response, ByteBuffer binaryIn, binaryResp binaryOut) {
        return SendChannelMsg(
                handle, queue, hint, body, response, binaryIn, binaryOut, sysmsg.getNDC());
    }

    private static native int SendChannelMsg (long handle, String queue, String hint,
            PropertyBag body, PropertyBag response, ByteBuffer binaryIn, binaryResp binaryOut,
            String ndc);

    public static int SendMsg (Channel channel, String queue, String hint, PropertyBag body,
            PropertyBag response, IResponseFragment fragment, Object context) {
        return SendChannelMsg(
                channel.getNativeRef(), queue, hint, body, response, fragment, context,
                sysmsg.getNDC());
    }

    /**
     * Deprecated: use the overload which takes a {@link Channel} instead.
     */
    @Deprecated
    public static int SendChannelMsg (long handle, String queue, String hint, PropertyBag body,
            PropertyBag response, IResponseFragment fragment, Object context) {
        return SendChannelMsg(
                handle, queue, hint, body, response, fragment, context, sysmsg.getNDC());
    }

    private static native int SendChannelMsg (long handle, String queue, String hint,
            PropertyBag body, PropertyBag response, IResponseFragment fragment, Object context,
            String ndc);

    static {
        // Runs on first use of MessageHandler, so the library is loaded before any native method
        // here is called.
        JavaNativeLoader.loadLibrary();

        // Register a shutdown hook which runs ShutdownHandler on JVM exit
        Thread shutdownHandler = new Thread(new ShutdownHandler());
        // Registered once per class initialization. ShutdownHandler runs as the JVM exits.
        Runtime.getRuntime().addShutdownHook(shutdownHandler);
    }

}
