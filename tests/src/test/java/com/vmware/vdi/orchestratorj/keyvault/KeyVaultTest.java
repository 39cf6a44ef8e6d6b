/*
 * Exercises key, data, enciphering and random calls on one shared vault, which the static
 * initializer opens with a "master" key and an operational key "op" wrapped under it. Every store
 * returns the generation it created: names start at 1, and each new entry under the same name adds
 * one. latest, info and exists look up those generations, and removals take away the newest one.
 * One test swaps the vault's "KeyVault" native queue in Framework for a fake, then restores it.
 * clearAndFinish re-runs init so the vault is usable again afterwards.
 */
package com.vmware.vdi.orchestratorj.keyvault;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.vmware.vdi.orchestratorj.keyvault.KeyVault.HashAlgorithm;

import java.nio.ByteBuffer;
import java.util.Arrays;
import java.util.Map;

import net.calvero.workspace.windowsagent.host.Framework;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * NativeKeyVault's keys, data, enciphering and random calls, against the stand-in vault.
 */
class KeyVaultTest {
	private static final KeyVault vault = new NativeKeyVault();
	private static final byte[] DATA = "some secret".getBytes();

	@BeforeAll
	static void init() throws Exception {
		// Before init, adding a key must fail with KeyVaultException.
		assertThrows(KeyVaultException.class, () -> vault.addKey(256, "early"));
		assertTrue(vault.init(false));
		assertTrue(vault.addMaster("master") > 0);
		assertTrue(vault.addKey(256, "op", "master", true) > 0);
	}

	/**
	 * Sets gen so that info, exists and getData look at one chosen generation instead of the
	 * newest.
	 */
	private static KeyName name(String name, int gen) {
		KeyName keyName = new KeyName(name);
		keyName.gen = gen;
		return keyName;
	}

	@Test
	void keysAndGenerations() throws Exception {
		assertEquals(1, vault.addContext(128, "ctx"));
		assertEquals(1, vault.addKey(128, "plain"));
		// Adding under an existing name creates generation 2 rather than overwriting generation 1.
		assertEquals(2, vault.addKey(192, "plain"));
		assertEquals(1, vault.addKeyPair(1024, "pair"));
		assertEquals(1, vault.addKeyPair(1024, "wrappedPair", "master", false));
		assertEquals(1, vault.deriveKey("derived", "master", "ctx"));
		assertEquals(2, vault.latest("plain"));
		assertEquals(0, vault.latest("missing"));

		Map<String, String> info = vault.info(name("plain", 1));
		assertEquals("128", info.get("keyLength"));
		assertEquals("1", info.get("gen"));
		assertEquals("key", info.get("type"));
		// Without gen, the newest generation is read, which is the 192-bit one.
		assertEquals("192", vault.info(new KeyName("plain")).get("keyLength"));
		assertTrue(vault.exists(name("plain", 2)));
		assertFalse(vault.exists(name("plain", 3)));

		// The test expects a query for "ctx" to return both the context and the key derived from
		// it, while "pl" returns only "plain".
		assertArrayEquals(new String[] { "ctx", "derived" }, vault.list("ctx"));
		assertArrayEquals(new String[] { "plain" }, vault.list("pl"));
		// Only the newest generation is removed, so latest falls from 2 to 1.
		assertEquals(1, vault.removeKey("plain"));
		assertEquals(1, vault.latest("plain"));
		// Enciphering under an RSA pair works too, and one pair cannot read another's output.
		byte[] enciphered = vault.encipher("wrappedPair", DATA);
		assertArrayEquals(DATA, vault.decipher(new KeyName("wrappedPair"), enciphered));
		assertThrows(KeyVaultException.class, () -> vault.decipher(new KeyName("pair"), enciphered));
	}

	@Test
	void applicationData() throws Exception {
		assertEquals(1, vault.putData(DATA, "data", "op"));
		KeyVaultTransform transform = new KeyVaultTransform();
		assertEquals(2, vault.putData(DATA, "data", "op", transform));
		// The missing IV and salt are filled from the operational key's length, 256 bits.
		assertEquals(32, transform.getIV().length);
		assertEquals(32, transform.getSalt().length);

		assertArrayEquals(DATA, vault.getData(new KeyName("data"), true));
		assertArrayEquals(DATA, vault.getData(name("data", 1), true));
		// With false, the stored bytes come back still enciphered, so the plaintext must not
		// appear in them.
		assertFalse(new String(vault.getData(name("data", 1), false)).contains("some secret"));

		assertEquals(1, vault.removeData("data"));
		assertEquals(1, vault.latest("data"));
		// A name that was never stored gives 0 instead of an error.
		assertEquals(0, vault.removeData("never-stored"));
	}

	@Test
	void aKeyIsNotRemovedWhileDataDependsOnIt() throws Exception {
		vault.addKey(256, "guard");
		vault.putData(DATA, "guarded", "guard");
		// While "guarded" data depends on "guard", the key cannot be removed. Removing the data
		// first clears the way.
		KeyVaultException e = assertThrows(KeyVaultException.class, () -> vault.removeKey("guard"));
		assertTrue(e.getMessage().contains("has dependents"), e.getMessage());
		assertEquals(1, vault.removeData("guarded"));
		assertEquals(1, vault.removeKey("guard"));
	}

	@Test
	void encipherAndDecipher() throws Exception {
		byte[] enciphered = vault.encipher("op", DATA);
		assertArrayEquals(DATA, vault.decipher(new KeyName("op"), enciphered));
		// Flipping one bit of the last byte must make deciphering fail instead of returning
		// altered data.
		enciphered[enciphered.length - 1] ^= 1;
		assertThrows(KeyVaultException.class, () -> vault.decipher(new KeyName("op"), enciphered));
		assertThrows(KeyVaultException.class, () -> vault.decipher(new KeyName("master"), vault.encipher("op", DATA)));

		KeyVaultTransform transform = new KeyVaultTransform();
		transform.setIV(128);
		transform.setSalt(128);
		byte[] withTransform = vault.encipher("op", transform, DATA);
		assertArrayEquals(DATA, vault.decipher(new KeyName("op"), transform, withTransform));
		// Deciphering with a new, empty transform lacks the IV and salt used to encipher, so it
		// must fail.
		assertThrows(KeyVaultException.class, () -> vault.decipher(new KeyName("op"), new KeyVaultTransform(), withTransform));

		KeyVaultException unknown = assertThrows(KeyVaultException.class, () -> vault.encipher("no-such-key", DATA));
		// The error text joins the operation, the native message code and the vault's own message.
		assertEquals("encipher: MsgError (1): No key or data named no-such-key", unknown.getMessage());
	}

	@Test
	void derivedKeySaltRoundTrip() throws Exception {
		byte[] salt = new byte[16];
		// The salt array goes in all zero, and the vault writes back the salt it used. That salt
		// is then needed to decipher.
		byte[] enciphered = vault.encipherWithDerivedKey("op", HashAlgorithm.SHA512, 1000, salt, DATA);
		assertFalse(Arrays.equals(new byte[16], salt), "the vault's salt is written back");
		assertArrayEquals(DATA, vault.decipherWithDerivedKey("op", HashAlgorithm.SHA512, 1000, salt, enciphered));
		// Changing the count from 1000 to 999 is expected to make deciphering fail.
		assertThrows(KeyVaultException.class,
			() -> vault.decipherWithDerivedKey("op", HashAlgorithm.SHA512, 999, salt, enciphered));
	}

	@Test
	void randomBytes() throws Exception {
		assertEquals(24, vault.getRandom(24).length);
		assertEquals(24, vault.getRandom(24, "SHA1PRNG").length);
		byte[] buffer = new byte[16];
		vault.getRandom(buffer);
		assertFalse(Arrays.equals(new byte[16], buffer));
		vault.getRandom(buffer, "SHA1PRNG");
		vault.setRandomSeed(new byte[] { 1, 2, 3 });
		vault.setRandomSeed(new byte[] { 1, 2, 3 }, "SHA1PRNG");
		assertThrows(KeyVaultException.class, () -> vault.getRandom(8, "NoSuchAlgorithm"));
	}

	@Test
	void aShortRandomResponseIsAnError() {
		Framework.NativeQueue real = Framework.nativeQueues.get("KeyVault");
		// The fake queue answers every request with 8 bytes, so a 16-byte request gets a short
		// response.
		Framework.nativeQueues.put("KeyVault", (hint, body, response, in, out) -> {
			out.bin = ByteBuffer.wrap(new byte[8]);
			return true;
		});
		try {
			KeyVaultException e = assertThrows(KeyVaultException.class, () -> vault.getRandom(new byte[16]));
			assertEquals("get random: short response", e.getMessage());
		}
		finally {
			// The real queue is restored in finally because every test shares the same static
			// vault and its queue.
			Framework.nativeQueues.put("KeyVault", real);
		}
	}

	@Test
	void listSplitsOnCommaSpace() throws Exception {
		vault.addKey(128, "list, odd");
		// A name that contains ", " comes back from list as two entries, because list splits its
		// result on that separator.
		assertArrayEquals(new String[] { "list", "odd" }, vault.list("list"));
		assertArrayEquals(new String[0], vault.list("nothing-here"));
	}

	@Test
	void clearAndFinish() throws Exception {
		// Clearing removes at least "master" and "op", which the initializer created.
		assertTrue(vault.clear() >= 2);
		assertArrayEquals(new String[0], vault.list(""));
		vault.finish();
		// Once finished, the vault no longer adds keys and reports 0 instead of a generation.
		assertEquals(0, vault.addMaster("master2"));
		assertThrows(KeyVaultException.class, () -> vault.encipher("op", DATA));
		init();
		int gen = vault.latest("master");
		vault.init(true);
		// init(true) is expected to add one new generation of "master".
		assertEquals(gen + 1, vault.latest("master"));
	}
}
