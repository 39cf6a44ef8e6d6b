package net.calvero.workspace.windowsagent.host;

/**
 * STAND-IN for ws_appendersupport, the agent's native log writer, which these machines lack. The
 * C library libws_appendersupport in stubs/native forwards WSAppenderNative's init, log and exit
 * here. Between init and exit each record is written to stderr: one line with the level number,
 * the source ("-" when there is none), the logger, the thread and the message, then the stack
 * trace, if any.
 */
public class LogWriter {
    private static boolean open = false;

    public static synchronized void init() {
        open = true;
    }

    public static synchronized void log(int level, String source, String logger, String thread, String message,
            String stackTrace) {
        if (open) {
            System.err.print(String.format("%d %s %s [%s] %s%n%s", level, source.isEmpty() ? "-" : source, logger,
                    thread, message, stackTrace));
        }
    }

    public static synchronized void exit() {
        open = false;
    }
}
