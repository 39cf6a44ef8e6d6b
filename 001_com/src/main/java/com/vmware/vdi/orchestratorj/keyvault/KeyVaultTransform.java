package com.vmware.vdi.orchestratorj.keyvault;

import java.security.SecureRandom;

import net.calvero.workspace.windowsagent.orchestrator.PropertyBag;

/**
 * The IV and salt used to encipher data. Either may be left null, in which case putData fills it
 * with random bytes sized from the operational key's length.
 */
public class KeyVaultTransform {
	private static final SecureRandom random = new SecureRandom();

	private byte[] iv;
	private byte[] salt;

	public byte[] getIV() {
		return iv;
	}

	public byte[] getSalt() {
		return salt;
	}

	/**
	 * Fills the IV with random bytes, one for each 8 bits of the key length.
	 */
	public void setIV(final int keyLength) {
		iv = randomBytes(keyLength);
	}

	/**
	 * Fills the salt with random bytes, one for each 8 bits of the key length.
	 */
	public void setSalt(final int keyLength) {
		salt = randomBytes(keyLength);
	}

	private static byte[] randomBytes(final int keyLength) {
		final byte[] bytes = new byte[keyLength / 8];
		random.nextBytes(bytes);
		return bytes;
	}

	/**
	 * @return A bag with the binary items "iv" and "salt", each only when set.
	 */
	public PropertyBag toPropertyBag() {
		final PropertyBag bag = new PropertyBag();
		if (iv != null) {
			bag.addBinary("iv", iv);
		}
		if (salt != null) {
			bag.addBinary("salt", salt);
		}
		return bag;
	}
}
