package net.calvero.workspace.windowsagent.orchestrator;

/**
 * One named value of a PropertyBag: a String, Integer, Boolean, byte[] (binary) or a nested
 * PropertyBag.
 */
public class PropertyItem {

    PropertyItem (String name, Object value) {
        this.name = name;
        this.value = value;
    }

    /**
     * Copies an item. A binary value and a nested bag are copied too, so the copy shares nothing
     * that can change with the original.
     */
    public PropertyItem (PropertyItem item) {
        this.name = item.name;
        if (item.value instanceof byte[]) {
            this.value = ((byte[]) item.value).clone();
        } else if (item.value instanceof PropertyBag) {
            PropertyBag copy = new PropertyBag();
            for (PropertyItem nested : ((PropertyBag) item.value).getElements()) {
                copy.getElements().add(new PropertyItem(nested));
            }
            this.value = copy;
        } else {
            this.value = item.value;
        }
    }

    public String getName () {
        return name;
    }

    public Object getValue () {
        return value;
    }

    /**
     * The value as text: binary as hexadecimal digits, a nested bag as its toString().
     */
    String getText () {
        if (value instanceof byte[]) {
            StringBuilder sb = new StringBuilder();
            for (byte b : (byte[]) value) {
                sb.append(String.format("%02x", b));
            }
            return sb.toString();
        }
        return String.valueOf(value);
    }

    @Override
    public String toString () {
        return name + '=' + getText();
    }

    private final String name;
    Object value;
}
