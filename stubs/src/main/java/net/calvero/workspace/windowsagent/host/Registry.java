package net.calvero.workspace.windowsagent.host;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Properties;

/**
 * STAND-IN for the Windows registry behind WSPropertiesNative, which these machines lack. The C
 * library libwsproperties in stubs/native forwards each native method here. Values are kept by
 * root path and name; the policy value of a root R is the value under the root "Policies\R", and
 * it wins when checkPolicies is true. flushToDisk writes the whole store to the file that the
 * system property wsproperties.file names, and a new process reads that file back.
 */
public class Registry {
    public static final String FILE_PROPERTY = "wsproperties.file";
    private static final String POLICIES = "Policies\\";
    private static final Properties store = new Properties();

    static {
        String file = System.getProperty(FILE_PROPERTY);
        if (file != null && new File(file).isFile()) {
            try (InputStream in = new FileInputStream(file)) {
                store.load(in);
            } catch (IOException e) {
                Framework.sysmsg("ERROR", "Cannot read " + file + ": " + e, null);
            }
        }
    }

    private static String key(String root, String name) {
        return root + '\\' + name;
    }

    public static synchronized String getProperty(String root, String name, String defaultValue,
            boolean checkPolicies) {
        String policy = checkPolicies ? store.getProperty(key(POLICIES + root, name)) : null;
        return policy != null ? policy : store.getProperty(key(root, name), defaultValue);
    }

    public static String getPropertyEx(String root, String name, String defaultValue, boolean checkPolicies) {
        return getProperty(root, name, defaultValue, checkPolicies);
    }

    /** A null value removes the property. */
    public static synchronized boolean setProperty(String root, String name, String value) {
        if (value == null) {
            store.remove(key(root, name));
        } else {
            store.setProperty(key(root, name), value);
        }
        return true;
    }

    public static synchronized boolean flushToDisk(String root) {
        String file = System.getProperty(FILE_PROPERTY);
        if (file == null) {
            return false;
        }
        try (OutputStream out = new FileOutputStream(file)) {
            store.store(out, null);
            return true;
        } catch (IOException e) {
            Framework.sysmsg("ERROR", "Cannot write " + file + ": " + e, null);
            return false;
        }
    }
}
