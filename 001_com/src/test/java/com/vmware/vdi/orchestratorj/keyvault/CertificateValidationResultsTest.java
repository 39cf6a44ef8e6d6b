/*
 * Checks how NativeKeyVault.generateCertificateValidationResults turns the reply's text fields
 * into flags. The tests expect end-entity reasons to be split on ", " with unknown tokens ignored,
 * any chain reason at all to mean no trust, and the result to count as valid only when it reads
 * "ok".
 */
package com.vmware.vdi.orchestratorj.keyvault;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

/**
 * The invalidity-reason rules of CertificateValidationResults, as NativeKeyVault builds them
 * from values obtained elsewhere.
 */
class CertificateValidationResultsTest {
	private final NativeKeyVault vault = new NativeKeyVault();

	private CertificateValidationResults results(String result, String certReasons, String chainReasons) {
		// Every test passes no certificate, five zero codes and false, so only the three strings
		// vary.
		return vault.generateCertificateValidationResults(null, result, certReasons, chainReasons, 0, 0, 0, 0, 0, false);
	}

	@Test
	void endEntityReasonsSplitOnCommaSpaceAndSkipUnknownTokens() {
		// With null chain reasons, "partialChain" among the end-entity reasons leaves isNoTrust
		// false.
		CertificateValidationResults r = results("expired", "expired, bogus, nameMismatch, partialChain", null);
		assertTrue(r.isExpired());
		assertTrue(r.isNameMismatch());
		assertFalse(r.isNotYetValid());
		assertFalse(r.isNoTrust());
		assertFalse(r.isValid());
		assertFalse(r.isGeneratedByKeyVault());
		assertNull(r.endEntityCertificate());

		// Without the space the two names are one unknown token.
		assertFalse(results(null, "expired,revoked", null).isExpired());
	}

	@Test
	void anyChainReasonMeansNoTrust() {
		assertTrue(results("x", null, "somethingUnknown").isNoTrust());
		// "noTrust" among the end-entity reasons sets the flag even when the chain reasons are
		// empty.
		assertTrue(results("x", "noTrust", "").isNoTrust());
		// Empty strings count as no reasons at all.
		assertFalse(results("x", "", "").isNoTrust());
	}

	@Test
	void okInAnyCaseIsValid() {
		assertTrue(results("ok", null, null).isValid());
		// A null result is not valid.
		assertFalse(results(null, null, null).isValid());
	}
}
