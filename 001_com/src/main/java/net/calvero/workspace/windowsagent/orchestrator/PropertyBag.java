package net.calvero.workspace.windowsagent.orchestrator;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * The body of a message: an ordered list of named items, where a name may repeat. Lookups by
 * name read the first item of that name. Getters take a default, and read the string form of a
 * value too, because senders and the host's command line send text.
 */
public class PropertyBag {

    /**
     * Names of the MessageHandler result codes, indexed by code.
     */
    private static final String[] RESULT_NAMES = {
        "MsgOk", "MsgError", "MsgRoutingFailed", "MsgNoQueueHandler", "MsgNotAuthorized",
        "MsgTimeout", "MsgCancelled", "MsgShuttingDown", "MsgQueuePaused", "MsgSizeTooBig" };

    private static final String ERROR = "Error";
    private static final String ERROR_CODE = "ErrorCode";

    private final List<PropertyItem> elements = new ArrayList<PropertyItem>();

    public void add (String name, String value) {
        elements.add(new PropertyItem(name, value));
    }

    public void addInt (String name, int value) {
        elements.add(new PropertyItem(name, value));
    }

    public void addBool (String name, boolean value) {
        elements.add(new PropertyItem(name, value));
    }

    public void addBinary (String name, byte[] value) {
        elements.add(new PropertyItem(name, value));
    }

    public void addBag (String name, PropertyBag value) {
        elements.add(new PropertyItem(name, value));
    }

    private PropertyItem find (String name) {
        for (PropertyItem item : elements) {
            if (item.getName().equals(name)) {
                return item;
            }
        }
        return null;
    }

    public String get (String name, String defaultValue) {
        PropertyItem item = find(name);
        return item == null || item.value == null ? defaultValue : item.getText();
    }

    public int getInt (String name, int defaultValue) {
        PropertyItem item = find(name);
        if (item == null) {
            return defaultValue;
        }
        if (item.value instanceof Integer) {
            return (Integer) item.value;
        }
        try {
            return Integer.parseInt(item.getText().trim());
        } catch (NumberFormatException e) {
            return defaultValue;
        }
    }

    public boolean getBool (String name, boolean defaultValue) {
        PropertyItem item = find(name);
        if (item == null) {
            return defaultValue;
        }
        if (item.value instanceof Boolean) {
            return (Boolean) item.value;
        }
        if (item.value instanceof Integer) {
            return (Integer) item.value != 0;
        }
        String text = item.getText().trim();
        if ("true".equalsIgnoreCase(text) || "false".equalsIgnoreCase(text)) {
            return Boolean.parseBoolean(text);
        }
        return defaultValue;
    }

    /**
     * @return The binary value of that name, or null when there is none.
     */
    public byte[] getBinaryByteArray (String name) {
        PropertyItem item = find(name);
        return item != null && item.value instanceof byte[] ? (byte[]) item.value : null;
    }

    /**
     * @return The nested bag of that name, or null when there is none.
     */
    public PropertyBag getBag (String name) {
        PropertyItem item = find(name);
        return item != null && item.value instanceof PropertyBag ? (PropertyBag) item.value : null;
    }

    /**
     * Keeps the error text of a failed message, replacing any earlier one.
     */
    public void setError (String text) {
        PropertyItem item = find(ERROR);
        if (item == null) {
            add(ERROR, text);
        } else {
            item.value = text;
        }
    }

    /**
     * Describes a result code, e.g. "MsgError (1): Must specify timeout", with the ErrorCode
     * when the response has one.
     */
    public String formatError (int result) {
        StringBuilder sb = new StringBuilder();
        sb.append(result >= 0 && result < RESULT_NAMES.length ? RESULT_NAMES[result] : "Unknown");
        sb.append(" (").append(result).append(')');
        String error = get(ERROR, null);
        if (error != null) {
            sb.append(": ").append(error);
        }
        if (find(ERROR_CODE) != null) {
            sb.append(String.format(" [ErrorCode 0x%08X]", getInt(ERROR_CODE, 0)));
        }
        return sb.toString();
    }

    /**
     * The items as text, by name; where a name repeats, the first item wins.
     *
     * @param includeBags Whether nested bags are included, as their toString().
     */
    public Map<String, String> toStringMap (boolean includeBags) {
        Map<String, String> map = new LinkedHashMap<String, String>();
        for (PropertyItem item : elements) {
            if (includeBags || !(item.value instanceof PropertyBag)) {
                map.putIfAbsent(item.getName(), item.getText());
            }
        }
        return map;
    }

    /**
     * @return The number of top-level items.
     */
    public int size () {
        return elements.size();
    }

    /**
     * @return The live list of items.
     */
    public List<PropertyItem> getElements () {
        return elements;
    }

    public void clear () {
        elements.clear();
    }

    @Override
    public String toString () {
        return elements.toString();
    }
}
