package com.vmware.vdi.orchestratorj.keyvault;

/**
 * The vault's certificate service is not available, e.g. before the vault is initialised.
 */
public class KeyVaultUnavailableException extends KeyVaultException {
	private static final long serialVersionUID = 1L;

	public KeyVaultUnavailableException(final String message) {
		super(message);
	}
}
