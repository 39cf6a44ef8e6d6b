package com.vmware.vdi.orchestratorj.keyvault;

/**
 * A {@link KeyVault} request failed; the message carries the vault's error text.
 */
public class KeyVaultException extends Exception {
	private static final long serialVersionUID = 1L;

	public KeyVaultException(final String message) {
		super(message);
	}
}
