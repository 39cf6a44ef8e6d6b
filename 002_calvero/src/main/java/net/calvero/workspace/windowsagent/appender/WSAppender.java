/*
 * Forwards each Log4j 2 log event to a native library through WSAppenderNative, and prints to
 * standard output when that library could not be loaded. The plugin factory builds the appender
 * and keeps it in a static field for getInstance. The constructor tries once to load and
 * initialize the native library, setting a flag that append checks on every event and stop clears
 * after calling the native exit. For each event, append maps the level to an integer, prefixes any
 * context stack entries to the message, shortens the logger name and renders the throwable's stack
 * trace before the native call.
 */
package net.calvero.workspace.windowsagent.appender;

import com.vmware.vdi.logger.util.StringUtils;

import java.io.IOException;
import java.io.InterruptedIOException;
import java.io.LineNumberReader;
import java.io.PrintWriter;
import java.io.Serializable;
import java.io.StringReader;
import java.io.StringWriter;

import org.apache.logging.log4j.Level;
import org.apache.logging.log4j.ThreadContext;
import org.apache.logging.log4j.core.Filter;
import org.apache.logging.log4j.core.Layout;
import org.apache.logging.log4j.core.LogEvent;
import org.apache.logging.log4j.core.appender.AbstractAppender;
import org.apache.logging.log4j.core.config.plugins.Plugin;
import org.apache.logging.log4j.core.config.plugins.PluginAttribute;
import org.apache.logging.log4j.core.config.plugins.PluginElement;
import org.apache.logging.log4j.core.config.plugins.PluginFactory;
import org.apache.logging.log4j.core.layout.PatternLayout;

@Plugin(name = "WSAppender", category = "Core", elementType = "appender", printObject = true)
public class WSAppender extends AbstractAppender {

    /**
     * True only after the library loaded and the native init returned without throwing; every
     * native call in append and stop is guarded by it.
     */
    private boolean loaded = false;

    public WSAppender(String name, Filter filter, Layout<? extends Serializable> layout, boolean ignoreExceptions)
    {
        super(name, filter, layout, ignoreExceptions);
        loadNative();

    }
    /**
     * Volatile so a thread calling getInstance sees the appender written by the factory; each
     * factory call replaces the previous instance.
     */
    private static volatile WSAppender instance;

    @PluginFactory
    public static WSAppender createAppender(@PluginAttribute("name") String name,
                                            @PluginAttribute("ignoreExceptions") boolean ignoreExceptions,
                                            @PluginElement("Layout") Layout<? extends Serializable> layout,
                                            @PluginElement("Filters") Filter filter)
    {
        // A configuration without a Layout element still gets a usable pattern layout.
        if (layout == null) {
            layout = PatternLayout.createDefaultLayout();
        }

        instance = new WSAppender(name, filter, layout, ignoreExceptions);

        return instance;
    }

    public static WSAppender getInstance()
    {
        return instance;
    }

    @Override
    public void append (LogEvent event)
    {
        // ALL and TRACE map to 0 and FATAL to 5. OFF drops the event. A custom level matching none
        // of these keeps the default 0.
        int level = 0;

        if (event.getLevel() == Level.ALL) level = 0;
        else if (event.getLevel() == Level.TRACE) level = 0;
        else if (event.getLevel() == Level.DEBUG) level = 1;
        else if (event.getLevel() == Level.INFO) level = 2;
        else if (event.getLevel() == Level.WARN) level = 3;
        else if (event.getLevel() == Level.ERROR) level = 4;
        else if (event.getLevel() == Level.FATAL) level = 5;
        else if (event.getLevel() == Level.OFF) return;

        String source = StringUtils.EMPTY;

        // The source location is computed only for events carrying a throwable; otherwise source
        // stays empty.
        if (event.getThrown() != null)
        {
            StackTraceElement stack = event.getSource();
            if (stack != null) {
                source = stack.toString();
            }
        }
        String thread = event.getThreadName();
        String msg = event.getMessage().getFormattedMessage();
        if (msg == null) {
            msg = StringUtils.EMPTY;
        }
        ThreadContext.ContextStack ctxStack = event.getContextStack();
        if (ctxStack != null && ctxStack.getDepth() > 0)
        {
            // prepend context stack content to regular log message
            StringBuilder sb = new StringBuilder();
            // A stack holding "a" and "b" prints as "[a, b]"; after trimming the brackets the
            // message becomes "(a, b) msg".
            String ctxContent = ctxStack.asList().toString();
            if (hasContent(ctxContent))
            {
                // trim [ ]
                ctxContent = ctxContent.substring(1, ctxContent.length() - 1);
                sb.append('(')
                    .append(ctxContent)
                    .append(')').append(' ');
            }
            sb.append(msg);
            msg = sb.toString();
        }

        String logger = event.getLoggerName();
        // "com.example.Foo" becomes "Foo"; a name without a dot is kept whole.
        int index = logger.lastIndexOf(".");
        if (index != -1)
            logger = logger.substring(index + 1);

        // The fallback prints only the thread and message, dropping level, logger, source and
        // stack trace.
        if (loaded)
            WSAppenderNative.log(level, source, logger, thread, msg, stackTraceOf(event));
        else
            System.out.println(thread + ' ' + msg);

    }

    private boolean hasContent(final String str) {
      return !str.isEmpty() && !str.equals("[]");
    }

    /**
     * Returns "" when the event has no throwable. Otherwise the printed trace is read back line by
     * line, so every line ends with "\n" whatever the platform line separator is.
     */
    private String stackTraceOf(final LogEvent event) {
      final StringBuffer buffer = new StringBuffer();
      final Throwable throwable = event.getThrown();
      if (null != throwable) {
        try {
          StringWriter sWriter = new StringWriter();
          try (PrintWriter pWriter = new PrintWriter(sWriter)) {
            throwable.printStackTrace(pWriter);
            pWriter.flush();
            try (LineNumberReader reader = new LineNumberReader(new StringReader(sWriter.toString())))
            {
              String line = reader.readLine();
              while (line != null) {
                buffer.append(line).append("\n");
                line = reader.readLine();
              }
            }
          }
        } catch (final IOException exception) {
          // An interrupted read restores the thread's interrupt flag, and whatever lines were
          // already buffered are still returned.
          if (exception instanceof InterruptedIOException) {
            Thread.currentThread().interrupt();
          }
        }
      }
      return buffer.toString();
    }

    private void loadNative()
    {
    	if (loaded == false) {
	        try {
	            // Failure throws UnsatisfiedLinkError, an Error rather than an Exception, which is
	            // why Throwable is also caught; loaded then stays false and append prints instead.
	            System.loadLibrary("ws_appendersupport");
	            WSAppenderNative.init();
	            loaded = true;
	        }
	        catch (Exception e)
	        {
	        	System.out.println("Unable to load ws_appendersupport - please check this is in the path - " + e.getMessage());
	        }
	        catch (Throwable t)
	        {
	        	System.out.println("Unable to load ws_appendersupport - please check this is in the path - " + t.getMessage());
	        }
    	}
    }
    
    @Override
    public void stop()
    {
    	// Clearing loaded after the native exit sends any later append calls down the standard
    	// output path.
    	super.stop();
    	if (loaded) {
    		WSAppenderNative.exit();
    		loaded = false;
    	}
    }
}
