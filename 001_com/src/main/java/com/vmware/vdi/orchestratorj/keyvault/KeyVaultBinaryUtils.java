package com.vmware.vdi.orchestratorj.keyvault;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.math.BigInteger;
import java.nio.ByteBuffer;
import java.security.GeneralSecurityException;
import java.security.KeyFactory;
import java.security.NoSuchAlgorithmException;
import java.security.PrivateKey;
import java.security.cert.Certificate;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.security.spec.InvalidKeySpecException;
import java.security.spec.PKCS8EncodedKeySpec;
import java.util.Arrays;
import java.util.Collection;

import net.calvero.workspace.windowsagent.orchestrator.binaryResp;

/**
 * Conversions between the binary forms that travel to and from the vault and their Java types. A
 * certificate chain travels as its DER certificates one after another, end entity first; a
 * private key as PKCS#8 DER; a serial number as its two's complement bytes, least significant
 * first. Every read advances the buffer's position.
 */
public class KeyVaultBinaryUtils {

	public static ByteBuffer getDirectByteBuffer(final byte[] data) {
		if (data == null) {
			return null;
		}
		final ByteBuffer buffer = ByteBuffer.allocateDirect(data.length);
		buffer.put(data);
		buffer.flip();
		return buffer;
	}

	/**
	 * @return A copy of the response's bytes, or null when the response has none.
	 */
	public static byte[] getBytesFromBinaryResp(final binaryResp response) {
		return response.bin == null ? null : readBytes(response.bin.duplicate(), response.bin.remaining());
	}

	private static byte[] readBytes(final ByteBuffer buffer, final int length) {
		final byte[] bytes = new byte[length];
		buffer.get(bytes);
		return bytes;
	}

	public static X509Certificate bytesToCertificate(final ByteBuffer buffer) throws KeyVaultException {
		final X509Certificate[] certs = bytesToCertificateChain(buffer);
		if (certs == null) {
			throw new KeyVaultException("No certificate");
		}
		return certs[0];
	}

	/**
	 * @return The certificates in the buffer, in their order, or null when there are none.
	 */
	public static X509Certificate[] bytesToCertificateChain(final ByteBuffer buffer) throws KeyVaultException {
		if (buffer == null || !buffer.hasRemaining()) {
			return null;
		}
		try {
			final Collection<? extends Certificate> certs = CertificateFactory.getInstance("X.509")
				.generateCertificates(new ByteArrayInputStream(readBytes(buffer, buffer.remaining())));
			return certs.isEmpty() ? null : certs.toArray(new X509Certificate[0]);
		}
		catch (final GeneralSecurityException e) {
			throw new KeyVaultException("Bad certificate data: " + e.getMessage());
		}
	}

	/**
	 * Drops the last certificate of a chain when it is a self-signed root. A chain of one
	 * certificate is returned as it is.
	 */
	public static X509Certificate[] removeRootFromChain(final X509Certificate[] chain) {
		if (chain == null || chain.length < 2 || !isSelfSigned(chain[chain.length - 1])) {
			return chain;
		}
		return Arrays.copyOf(chain, chain.length - 1);
	}

	private static boolean isSelfSigned(final X509Certificate cert) {
		if (!cert.getSubjectX500Principal().equals(cert.getIssuerX500Principal())) {
			return false;
		}
		try {
			cert.verify(cert.getPublicKey());
			return true;
		}
		catch (final GeneralSecurityException e) {
			return false;
		}
	}

	public static ByteBuffer renderAsCertificateBlob(final X509Certificate certificate) throws KeyVaultException {
		return renderAsCertificateBlob(new X509Certificate[] { certificate });
	}

	public static ByteBuffer renderAsCertificateBlob(final X509Certificate[] chain) throws KeyVaultException {
		if (chain == null) {
			return null;
		}
		final ByteArrayOutputStream out = new ByteArrayOutputStream();
		try {
			for (final X509Certificate cert : chain) {
				out.write(cert.getEncoded());
			}
		}
		catch (final Exception e) {
			throw new KeyVaultException("Cannot encode certificate: " + e.getMessage());
		}
		return getDirectByteBuffer(out.toByteArray());
	}

	/**
	 * Renders a serial number as its two's complement bytes, least significant first.
	 */
	public static ByteBuffer renderAsSerialNumber(final BigInteger serialNumber) {
		return getDirectByteBuffer(reverse(serialNumber.toByteArray()));
	}

	/**
	 * Reads a serial number of {@code length} bytes rendered by {@link #renderAsSerialNumber}.
	 */
	public static BigInteger createBigInteger(final ByteBuffer buffer, final int length) {
		return new BigInteger(reverse(readBytes(buffer, length)));
	}

	private static byte[] reverse(final byte[] bytes) {
		for (int i = 0, j = bytes.length - 1; i < j; i++, j--) {
			final byte b = bytes[i];
			bytes[i] = bytes[j];
			bytes[j] = b;
		}
		return bytes;
	}

	/**
	 * Decodes an RSA private key from its PKCS#8 DER form.
	 */
	public static PrivateKey bytesToPrivateKey(final ByteBuffer buffer)
		throws KeyVaultException,
			NoSuchAlgorithmException {
		if (buffer == null || !buffer.hasRemaining()) {
			throw new KeyVaultException("No private key");
		}
		try {
			return KeyFactory.getInstance("RSA")
				.generatePrivate(new PKCS8EncodedKeySpec(readBytes(buffer, buffer.remaining())));
		}
		catch (final InvalidKeySpecException e) {
			throw new KeyVaultException("Bad private key data: " + e.getMessage());
		}
	}
}
