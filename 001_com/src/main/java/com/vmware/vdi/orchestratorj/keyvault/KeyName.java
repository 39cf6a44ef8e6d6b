package com.vmware.vdi.orchestratorj.keyvault;

/**
 * Names a key or data item in a {@link KeyVault}, and one of its generations; generation 0
 * means the latest.
 */
public class KeyName {
	public final String name;
	public int gen;

	public KeyName(final String name) {
		this.name = name;
		this.gen = 0;
	}

	@Override
	public String toString() {
		return name + ":" + gen;
	}
}
