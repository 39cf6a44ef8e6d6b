package net.calvero.workspace.windowsagent.orchestrator;

import com.vmware.vdi.orchestratorj.utils.JavaNativeLoader;

import java.util.Stack;

import org.apache.log4j.NDC;

/**
 * Native logging by severity. Each public method attaches the current thread's NDC.
 */
public class sysmsg {
    public static void fatalerror (String messageText) {
        fatalerror(messageText, getNDC());
    }

    private native static void fatalerror (String messageText, String ndc);

    public static void error (String messageText) {
        error(messageText, getNDC());
    }

    private native static void error (String messageText, String ndc);

    public static void event (String messageText) {
        event(messageText, getNDC());
    }

    private native static void event (String messageText, String ndc);

    public static void log (String messageText) {
        log(messageText, getNDC());
    }

    private native static void log (String messageText, String ndc);

    public static void trace (String messageText) {
        trace(messageText, getNDC());
    }

    private native static void trace (String messageText, String ndc);

    /**
     * Reads the current NDC. Does not empty the NDC stack, but rebuilds the internal
     * implementation based on the discovered contents.
     *
     * @return A String containing elements pushed to the Log4j NDC. If there are zero elements,
     * this method will return null.
     */
    public static String getNDC () {
        // The default joiner is a NUL character, e.g. NDC [a, b] gives "a\0b".
        return getNDC("\0");
    }

    /**
     * Reads the current NDC. Does not empty the NDC stack, but rebuilds the internal
     * implementation based on the discovered contents.
     *
     * @param joiner A string to be used to combine the elements found in the NDC stack.
     *
     * @return A String containing elements pushed to the Log4j NDC. If there are zero elements,
     * this method will return null.
     */
    public static String getNDC (String joiner) {
        String ndc = null;
        // An empty NDC yields null, not an empty string.
        if (NDC.getDepth() != 0) {
            // Cloned first because the loop below pops the stack empty.
            Stack stack = NDC.cloneStack();

            StringBuilder sb = new StringBuilder();

            // Pops from the top and prepends, so the result runs from bottom to top: pushing a
            // then b gives "a" + joiner + "b".
            while (NDC.getDepth() != 0) {
                if (sb.length() > 0) {
                    sb.insert(0, joiner);
                }

                sb.insert(0, NDC.pop());
            }

            ndc = sb.toString();
            // Restores the cloned stack, so the thread's NDC ends with the same elements it
            // started with.
            NDC.inherit(stack);
        }
        return ndc;
    }

    static {
        JavaNativeLoader.loadLibrary();
    }
}
