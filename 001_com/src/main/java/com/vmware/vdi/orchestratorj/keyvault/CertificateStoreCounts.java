package com.vmware.vdi.orchestratorj.keyvault;

/**
 *  This class holds the counts of certificates held in a Key Vault. It is retrieved from a {@link KeyVault} using {@link KeyVault#getCertificateCounts}.
 */
public class CertificateStoreCounts {
	/**
	 * Initialize a new {@link CertificateStoreCounts} instance. Normally, this is not called by an application.
	 * @param total The total number of items in the Certificate Store
	 * @param valid The number of certificates in the Certificate Store with a private key and passing validation checks (does not include validity period checks)
	 * @param exValidityPeriod The number of valid certificates with a current validity period
	 */
	CertificateStoreCounts(int total, int valid, int exValidityPeriod){
		// Package-private, so instances are built only inside this package; the fields are final,
		// so the counts never change after construction.
		this.total = total;
		this.valid = valid;
		this.exValidityPeriod = exValidityPeriod;
	}
	/**
	 * The total number of items in the Certificate Store
	 */
	public final int total;
	/**
	 * The number of certificates in the Certificate Store with a private key and passing validation checks (does not include validity period checks)
	 */
	public final int valid;

	/**
	 * The number of valid certificates with a current validity period
	 */
	public final int exValidityPeriod;
	

	@Override
	public String toString() {
		// For counts 5, 3 and 2 this yields
		// CertificateStoreCounts:[total=5,valid=3,exValidityPeriod=2].
		final StringBuilder sb = new StringBuilder();
		sb.append("CertificateStoreCounts:[");
		sb.append("total=").append(total);
		sb.append(",valid=").append(valid);
		sb.append(",exValidityPeriod=").append(exValidityPeriod);
		sb.append(']');
		return sb.toString();
	}
	
	
}
