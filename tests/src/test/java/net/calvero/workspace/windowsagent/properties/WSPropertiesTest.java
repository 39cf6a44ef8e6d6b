/*
 * Runs WSProperties against the properties file named by the wsproperties.file system property,
 * checking writes and flushes, defaults, int and boolean parsing, and the Policies lookup. In the
 * file, keys join path parts with backslashes, and the one-argument constructor puts names under a
 * Configuration subkey of its root. All tests share one file, so each uses its own root name.
 */
package net.calvero.workspace.windowsagent.properties;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.io.FileReader;
import java.io.Reader;
import java.util.Properties;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * 002's WSProperties on the registry stand-in.
 */
class WSPropertiesTest {
    private static File store;

    @BeforeAll
    static void storeFile() throws Exception {
        // Only a free path is wanted, so the file is deleted at once and deleteOnExit removes
        // whatever flushToDisk writes. The property is set before the first WSProperties is made
        // in any test.
        store = File.createTempFile("wsproperties", ".properties");
        store.delete();
        store.deleteOnExit();
        System.setProperty("wsproperties.file", store.getPath());
    }

    @Test
    void writeFlushAndRead() throws Exception {
        WSProperties props = new WSProperties("Agent002");
        assertTrue(props.setProperty("name", "value"));
        assertTrue(props.flushToDisk());
        Properties written = new Properties();
        try (Reader in = new FileReader(store)) {
            written.load(in);
        }
        // In Java source "Agent002\\Configuration\\name" is Agent002\Configuration\name; the
        // two-argument constructor in the read below takes that full path as its root, with
        // nothing added.
        assertEquals("value", written.getProperty("Agent002\\Configuration\\name"));

        assertEquals("value", props.getProperty("name"));
        assertNull(props.getProperty("absent"));
        assertEquals("fallback", props.getProperty("absent", "fallback"));
        assertEquals("value", new WSProperties("Agent002\\Configuration", false).getProperty("name", "x"));
        assertEquals("value", props.getPropertyEx("Agent002\\Configuration", "name", "x"));
        // getPropertyEx uses the path as given, so Agent002 alone misses the name and returns the
        // default.
        assertEquals("x", props.getPropertyEx("Agent002", "name", "x"));
    }

    @Test
    void intFallsBackOnTextThatIsNotANumber() {
        WSProperties props = new WSProperties("Ints002", false);
        props.setProperty("good", "42");
        props.setProperty("bad", "12a");
        assertEquals(42, props.getProperty("good", 7));
        // "12a" is not a number, so the default 7 comes back, the same as for an absent name.
        assertEquals(7, props.getProperty("bad", 7));
        assertEquals(7, props.getProperty("absent", 7));
    }

    @Test
    void booleanRules() {
        WSProperties props = new WSProperties("Bools002", false);
        // YES and 2 read as true, while 0 and maybe read as false even with a default of true.
        // Unrecognised text does not fall back to the default, unlike the int case.
        for (String text : new String[] { "YES", "2" }) {
            props.setProperty("b", text);
            assertTrue(props.getProperty("b", false), text);
        }
        for (String text : new String[] { "0", "maybe" }) {
            props.setProperty("b", text);
            assertFalse(props.getProperty("b", true), text);
        }
        assertTrue(props.getProperty("absent", true));
    }

    @Test
    void aPolicyValueWinsOnlyWhenPoliciesAreChecked() {
        // With true, the value under Policies\Policy002 wins over the plain key; with false it is
        // not consulted.
        new WSProperties("Policies\\Policy002", false).setProperty("mode", "policy");
        new WSProperties("Policy002", false).setProperty("mode", "plain");
        assertEquals("policy", new WSProperties("Policy002", true).getProperty("mode"));
        assertEquals("plain", new WSProperties("Policy002", false).getProperty("mode"));
    }
}
