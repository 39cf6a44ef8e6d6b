/*
 * Exercises certificate handling on one shared vault that the static initializer opens once and
 * seeds with the "master" key. Each test builds its certificates either through the vault's
 * self-signed calls or with Bouncy Castle through cert and pem, then imports them as PEM or DER
 * text. It checks lookups by friendly name, store, issuer and serial, and the chain selection
 * modes and counts. It ends with the reasons that validateCertificateChain reports. Friendly names
 * differ between tests, so certificates added by one test do not show up in another's counts.
 */
package com.vmware.vdi.orchestratorj.keyvault;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.vmware.vdi.orchestratorj.keyvault.KeyVault.ChainSelectionMode;
import com.vmware.vdi.orchestratorj.keyvault.KeyVault.HashAlgorithm;
import com.vmware.vdi.orchestratorj.keyvault.KeyVault.SignatureAlgorithm;

import java.io.StringReader;
import java.io.StringWriter;
import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.security.KeyFactory;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.UnrecoverableKeyException;
import java.security.cert.Certificate;
import java.security.cert.X509Certificate;
import java.security.interfaces.RSAPrivateCrtKey;
import java.security.spec.RSAPublicKeySpec;
import java.util.Date;

import org.bouncycastle.asn1.x500.X500Name;
import org.bouncycastle.cert.X509CertificateHolder;
import org.bouncycastle.cert.jcajce.JcaX509CertificateConverter;
import org.bouncycastle.cert.jcajce.JcaX509v3CertificateBuilder;
import org.bouncycastle.openssl.PEMParser;
import org.bouncycastle.openssl.jcajce.JcaPEMWriter;
import org.bouncycastle.operator.jcajce.JcaContentSignerBuilder;
import org.bouncycastle.pkcs.PKCS8EncryptedPrivateKeyInfo;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * NativeKeyVault's certificate calls and chain validation, against the stand-in vault.
 */
class CertificateTest {
	private static final KeyVault vault = new NativeKeyVault();
	private static final long DAY = 86_400_000L;
	/**
	 * Incremented for every certificate that cert builds, so no two test certificates share a
	 * serial. The vault finds certificates by issuer and serial, and a repeated pair could make
	 * those lookups ambiguous.
	 */
	private static long serial = 1;

	@BeforeAll
	static void init() throws Exception {
		// Before init, the vault is expected to refuse certificate calls with
		// KeyVaultUnavailableException, not to fail in some other way.
		assertThrows(KeyVaultUnavailableException.class, () -> vault.addSelfSignedCertificate("early", 1024, 1, "early"));
		assertTrue(vault.init(false));
		vault.addMaster("master");
	}

	private static KeyPair keys() throws Exception {
		KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
		generator.initialize(1024);
		return generator.generateKeyPair();
	}

	/** A certificate for subject's key, signed by the issuer's, valid from and to the given days from now. */
	private static X509Certificate cert(String subject, KeyPair own, String issuer, KeyPair signer, int from, int to)
		throws Exception {
		long now = System.currentTimeMillis();
		// from and to count days from now, and DAY is a long, so the product cannot overflow int.
		// For example, from = -40 and to = -1 give a certificate whose notAfter lies one day in
		// the past.
		return new JcaX509CertificateConverter().getCertificate(new JcaX509v3CertificateBuilder(new X500Name(issuer),
			BigInteger.valueOf(serial++), new Date(now + from * DAY), new Date(now + to * DAY), new X500Name(subject),
			own.getPublic()).build(new JcaContentSignerBuilder("SHA256withRSA").build(signer.getPrivate())));
	}

	private static byte[] pem(Object... objects) throws Exception {
		StringWriter text = new StringWriter();
		try (JcaPEMWriter writer = new JcaPEMWriter(text)) {
			for (Object object : objects) {
				writer.writeObject(object);
			}
		}
		// PEM output is plain text, so ASCII bytes are enough for importCertificates.
		return text.toString().getBytes(StandardCharsets.US_ASCII);
	}

	@Test
	void selfSignedCertificates() throws Exception {
		X509Certificate cert = (X509Certificate) vault.addSelfSignedCertificate("host.test", 1024, 30, "web");
		assertEquals("CN=host.test", cert.getSubjectX500Principal().getName());
		// The short overload gets no algorithm argument, and the test expects it to sign with
		// SHA1withRSA.
		assertEquals("SHA1withRSA", cert.getSigAlgName());
		vault.addSelfSignedCertificate("CN=host.test", SignatureAlgorithm.RSA_SHA256RSA, 1024, 30, "web", null, false);
		assertEquals(2, vault.getCertificateCounts("web").total);
		// The count two lines down falls from 2 to 1, so this overload with a null store is
		// expected to replace both earlier "web" certificates.
		X509Certificate replacing = (X509Certificate) vault.addSelfSignedCertificate("host.test", 1024, 30, "web", null);
		assertEquals(1, vault.getCertificateCounts("web", null).total);
		vault.addSelfSignedCertificate("other.test", 1024, 30, "web", "store2");
		vault.addSelfSignedCertificate("n.example.test", 1024, 5, null, "storeN");
		// This certificate was added with a null friendly name, so no name in storeN matches it.
		assertEquals(0, vault.getCertificateCounts("any", "storeN").total);

		assertArrayEquals(new Certificate[] { replacing }, vault.getCertificateChain("web"));
		assertEquals("CN=other.test", ((X509Certificate) vault.getCertificateChain("web", "store2")[0])
			.getSubjectX500Principal().getName());
		assertEquals(1, vault.getEndEntityCertificates("web").length);
		assertEquals(1, vault.getEndEntityCertificates("web", "store2").length);
		assertEquals(0, vault.getEndEntityCertificates("nothing").length);

		// A private key cannot be compared with a certificate directly, so publicOf rebuilds the
		// public half and the test compares that.
		assertEquals(replacing.getPublicKey(), publicOf(vault.getCertificateKey("web")));
		assertEquals("RSA", vault.getCertificateKey("web", "store2").getAlgorithm());
		assertEquals(replacing.getPublicKey(), publicOf(vault.getCertificateKey(replacing)));
		assertEquals(replacing.getPublicKey(), publicOf(vault.getCertificateKey(replacing, null)));
		assertEquals(replacing.getPublicKey(), publicOf(
			vault.getCertificateKey(replacing.getIssuerX500Principal(), replacing.getSerialNumber(), null)));

		// Renaming moves the certificate from "web" to "renamed", which the two counts below
		// confirm.
		vault.setFriendlyName(replacing.getIssuerX500Principal(), replacing.getSerialNumber(), null, "renamed");
		assertEquals(0, vault.getCertificateCounts("web").total);
		assertEquals(1, vault.getCertificateCounts("renamed").total);

		// The test expects the export to contain the certificate and then its private key,
		// encrypted under the "master" key with the given hash and count.
		String exported = new String(vault.exportCertificates("renamed", null, new KeyName("master"), HashAlgorithm.SHA384,
			2048), StandardCharsets.US_ASCII);
		try (PEMParser parser = new PEMParser(new StringReader(exported))) {
			assertTrue(parser.readObject() instanceof X509CertificateHolder);
			assertTrue(parser.readObject() instanceof PKCS8EncryptedPrivateKeyInfo);
		}

		vault.removeCertificate(replacing.getIssuerX500Principal(), replacing.getSerialNumber(), null);
		assertEquals(0, vault.getCertificateCounts("renamed").total);
		// The certificate is already gone, so a second removal must raise an error rather than
		// succeed quietly.
		assertThrows(KeyVaultException.class,
			() -> vault.removeCertificate(replacing.getIssuerX500Principal(), replacing.getSerialNumber(), null));
	}

	/**
	 * An RSA CRT private key also carries the modulus and the public exponent, which is all an
	 * RSAPublicKeySpec needs.
	 */
	private static PublicKey publicOf(PrivateKey key) throws Exception {
		RSAPrivateCrtKey rsa = (RSAPrivateCrtKey) key;
		return KeyFactory.getInstance("RSA").generatePublic(new RSAPublicKeySpec(rsa.getModulus(), rsa.getPublicExponent()));
	}

	@Test
	void selectionModesCountsAndImportedKeys() throws Exception {
		KeyPair a = keys(), b = keys(), c = keys();
		X509Certificate expired = cert("CN=sel", a, "CN=sel", a, -40, -1);
		X509Certificate firstValid = cert("CN=sel", b, "CN=sel", b, -10, 5);
		X509Certificate latest = cert("CN=sel", c, "CN=sel", c, -5, 60);
		// The PEM holds three certificates and two keys, and only certificates are counted. The
		// latest certificate is imported without a private key.
		assertEquals(3, vault.importCertificates(pem(expired, a.getPrivate(), firstValid, b.getPrivate(), latest)));

		// FirstValid skips the expired certificate and takes firstValid, which comes before
		// latest. LatestExpiry picks latest, whose notAfter is day 60. EarliestStart picks
		// expired, which starts at day -40.
		assertEquals(firstValid, vault.getCertificateChain("CN=sel", null, ChainSelectionMode.FirstValid)[0]);
		assertEquals(latest, vault.getCertificateChain("CN=sel", null, ChainSelectionMode.LatestExpiry)[0]);
		assertEquals(expired, vault.getCertificateChain("CN=sel", null, ChainSelectionMode.EarliestStart)[0]);

		CertificateStoreCounts counts = vault.getCertificateCounts("CN=sel");
		assertEquals(3, counts.total);
		assertEquals(2, counts.valid);
		// Only the certificate that ended one day ago falls outside its validity period.
		assertEquals(1, counts.exValidityPeriod);

		// An imported private key is expected not to be handed back and to raise
		// UnrecoverableKeyException. latest has no key at all, so it raises a plain
		// KeyVaultException.
		assertThrows(UnrecoverableKeyException.class, () -> vault.getCertificateKey(firstValid));
		assertThrows(KeyVaultException.class, () -> vault.getCertificateKey(latest));

		// Purging drops only the expired certificate, leaving 2 of the 3.
		vault.purgeInvalidCertificates("CN=sel", null);
		assertEquals(2, vault.getCertificateCounts("CN=sel").total);
	}

	@Test
	void theRootIsDroppedFromAChainButNotFromALoneCertificate() throws Exception {
		KeyPair ca = keys(), leaf = keys();
		X509Certificate root = cert("CN=Root CA", ca, "CN=Root CA", ca, -1, 10);
		X509Certificate issued = cert("CN=leaf.test", leaf, "CN=Root CA", ca, -1, 10);
		assertEquals(2, vault.importCertificates(pem(root, issued)));

		// The leaf's chain omits the root it was issued by, but asking for the root itself still
		// returns the root.
		assertArrayEquals(new Certificate[] { issued }, vault.getCertificateChain("CN=leaf.test"));
		assertArrayEquals(new Certificate[] { root }, vault.getCertificateChain("CN=Root CA"));

		// The root was imported above, so the vault can build the leaf's chain and trust it.
		CertificateValidationResults results = vault.validateCertificateChain(new X509Certificate[] { issued }, "leaf.test");
		assertTrue(results.isValid(), results.getValidationResult());
		assertFalse(results.isSelfSigned());
	}

	@Test
	void validationReasons() throws Exception {
		X509Certificate own = (X509Certificate) vault.addSelfSignedCertificate("valid.test", SignatureAlgorithm.RSA_SHA256RSA,
			1024, 30, "valid", null, true);
		X509Certificate[] chain = { own };
		// The host name differs from "valid.test" only in case, and validation is expected to
		// accept it.
		CertificateValidationResults ok = vault.validateCertificateChain(chain, "VALID.test");
		assertTrue(ok.isValid());
		assertTrue(ok.isSelfSigned());
		assertTrue(ok.isGeneratedByKeyVault());
		assertTrue(vault.validateCertificateChain(chain, "wrong.test").isNameMismatch());

		KeyPair keys = keys();
		X509Certificate old = cert("CN=old.test", keys, "CN=old.test", keys, -20, -2);
		// DER bytes from getEncoded are imported here as well as PEM. Once imported, the
		// certificate is known, so the result names it as expired rather than untrusted.
		vault.importCertificates(old.getEncoded());
		CertificateValidationResults expired = vault.validateCertificateChain(new X509Certificate[] { old }, "old.test");
		assertEquals("expired", expired.getValidationResult());
		assertTrue(expired.isExpired());
		assertFalse(expired.isNoTrust());

		KeyPair stranger = keys();
		X509Certificate unknown = cert("CN=new.test", stranger, "CN=new.test", stranger, -1, 1);
		// This certificate was never imported, so the vault has nothing to trust it by.
		assertTrue(vault.validateCertificateChain(new X509Certificate[] { unknown }, "new.test").isNoTrust());
		// The issuer "CN=Missing CA" is not in the vault, so the chain cannot be completed and
		// reports partialChain together with noTrust.
		X509Certificate orphan = cert("CN=orphan.test", keys(), "CN=Missing CA", stranger, -1, 1);
		CertificateValidationResults partial = vault.validateCertificateChain(new X509Certificate[] { orphan }, null);
		assertEquals("partialChain", partial.getChainInvalidReasons());
		assertTrue(partial.isNoTrust());
	}
}
