package net.calvero.workspace.windowsagent.appender;

/**
 * Native binding of ws_appendersupport, the agent's native log writer. WSAppender loads the
 * library.
 */
public class WSAppenderNative {
    static native void init();

    /**
     * @param level 0 (trace) to 5 (fatal).
     * @param source The source location, empty unless the event carries a throwable.
     */
    static native void log(int level, String source, String logger, String thread, String message, String stackTrace);

    static native void exit();
}
