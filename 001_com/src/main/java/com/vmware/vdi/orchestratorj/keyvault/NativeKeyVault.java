/*
 * Implements KeyVault by turning each call into a named command on one local queue, QUEUE_NAME,
 * sent through MessageHandler.SendMsg. Each request is a fresh PropertyBag keyed by the string
 * constants below. Bulk bytes travel beside the bag as a direct ByteBuffer input and a binaryResp
 * output. On a non-OK status, most methods throw KeyVaultException built from
 * response.formatError. A few (addMaster, clear, removeData, finish) log through report and return
 * 0 or nothing, while exists, init, latest and list fold failure into false, 0 or an empty array.
 * Convenience overloads fill in nulls or defaults and delegate to one full overload per operation.
 */
package com.vmware.vdi.orchestratorj.keyvault;

import java.math.BigInteger;
import java.nio.ByteBuffer;
import java.security.NoSuchAlgorithmException;
import java.security.PrivateKey;
import java.security.UnrecoverableKeyException;
import java.security.cert.Certificate;
import java.security.cert.X509Certificate;
import java.util.HashMap;
import java.util.Map;

import javax.security.auth.x500.X500Principal;

import net.calvero.workspace.windowsagent.orchestrator.MessageHandler;
import net.calvero.workspace.windowsagent.orchestrator.PropertyBag;
import net.calvero.workspace.windowsagent.orchestrator.binaryResp;

import org.apache.log4j.Logger;

/**
 * Has no instance fields. All per-call state lives in local bags and buffers created inside each
 * method, and the only shared state is the static constants and modeToInt.
 */
public class NativeKeyVault implements KeyVault {
	private static final Logger log = Logger.getLogger(NativeKeyVault.class);

	/**
	 * Field names for request and response bags. Both ends of the queue must use the same
	 * spellings, so changing any value changes the message format even where the Java name stays
	 * the same. A few keys, such as "ErrorCode", "decipher", "checkDependents" and "certsChecked",
	 * are written as literals in the methods instead.
	 */
	private static final String //
	ACTION_PERFORMED = "actionPerformed", //
		ALGORITHM = "algorithm", //
		BINARY_IS_CERT = "binaryIsCert", //
		CERT_ERROR_CODE = "endErrorCode", //
		CERT_INFO_CODE = "endInfoCode", //
		CERT_INVALID_REASONS = "endEntityReasons", //
		CERT_SELF_SIGNED = "selfSigned", //
		CHAIN_INVALID_REASONS = "chainReasons", //
		CHAIN_ERROR_CODE = "chainErrorCode", //
		CHAIN_INFO_CODE = "chainInfoCode", //
		CHAIN_POLICY_CODE = "policyErrorCode", //
		CONTEXT = "context", //
		COUNT = "count", //
		COUNT_ONLY = "countOnly", //
		DELETED = "Deleted", //
		DERIVE_FROM_KEY = "deriveFromKey", //
		ENCIPHER_NAME = "encipherName", //
		FRIENDLY_NAME = "friendlyName", //
		GENERATION = "gen", //
		HASH_ALGORITHM = "hashAlgorithm", //
		HOST_NAME = "hostName", //
		ISSUER_NAME = "issuerName", //
		ITERATIONS = "iterations", //
		KEY_LENGTH = "keyLength", //
		LENGTH = "length", //
		LIFETIME = "lifeTime", //
		NAME = "name", //
		NAMES = "names", //
		NEW_FRIENDLY_NAME = "newFriendlyName", //
		OVERWRITE_EXISTING = "overwriteExisting", //
		OVERWRITTEN = "OverWritten", //
		PERSIST = "persist", //
		QUEUE_NAME = "[local]KeyVault", //
		REKEY = "rekey", //
		REMOVE_CERTIFICATE = "removeCert",
		RESULT = "result", //
		SALT = "salt", //
		SALT_LENGTH = "saltLength", //
		SELECTION_MODE = "selectionMode",
		STORE_NAME = "storeName", //
		TRANSFORM = "transform";

	/**
	 * Compared with the response's "ErrorCode" only in the private getCertificateKey, where it
	 * selects UnrecoverableKeyException. The literal has its top bit set, so as a Java int it is
	 * negative.
	 */
	private static final int WIN_ERR_KEY_NOT_EXPORTABLE = 0x8009000B;

	/**
	 * Value returned by key vault APIs when the certificate service is unavailable.
	 */
	private static final int WIN_ERR_CERT_SERVICE_UNAVAILABLE = 0x80090020;

	/**
	 * Integer codes sent as SELECTION_MODE by getCertificateChain. These numbers are part of the
	 * message contract with the vault, so reordering them changes which chain the vault picks.
	 */
	protected static final Map<ChainSelectionMode, Integer> modeToInt;

	static {
		// Filled once at class load. The map is a plain HashMap and is protected, so subclasses
		// can still modify it after this point.
		modeToInt = new HashMap<ChainSelectionMode, Integer>();
		modeToInt.put(ChainSelectionMode.FirstValid, 0);
		modeToInt.put(ChainSelectionMode.LatestExpiry, 1);
		modeToInt.put(ChainSelectionMode.EarliestStart, 2);
	}

	/**
	 * Shared failure path for methods that swallow errors. The fixed "Failed to <context>" line
	 * always goes out at error level. The formatted response error is built and logged only when
	 * debug is enabled.
	 */
	private static void report(final int respType, final PropertyBag bag, final String context) {
		final String problem = "Failed to " + context;

		log.error(problem);
		if (log.isDebugEnabled()) {
			log.debug(problem + ": " + bag.formatError(respType));
		}
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see
	 * com.vmware.vdi.orchestratorj.keyvault.KeyVault#addContext(int, java.lang.
	 * String)
	 */
	@Override
	public int addContext(final int length, final String name) throws KeyVaultException {
		// Sends LENGTH and NAME, then returns the vault's GENERATION, or 0 if the response lacks
		// it. A non-OK status throws with the formatted response error.
		final PropertyBag body = new PropertyBag();
		final PropertyBag response = new PropertyBag();

		int result;

		body.addInt(LENGTH, length);
		body.add(NAME, name);

		result = MessageHandler.SendMsg(QUEUE_NAME, "addContext", body, response);
		if (result != MessageHandler.MsgOk) {
			throw new KeyVaultException("add operational context: " + response.formatError(result));
		}

		return response.getInt(GENERATION, 0);
	}

	@Override
	public int addKey(final int length, final String name) throws KeyVaultException {
		// Short form with no encipher key and persist false.
		return addKey(length, name, null, false);
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see com.vmware.vdi.orchestratorj.keyvault.KeyVault#addKey(int,
	 * java.lang.String, java.lang.String, boolean)
	 */
	@Override
	public int addKey(final int length, final String name, final String master, final boolean persist)
		throws KeyVaultException {
		final PropertyBag request = new PropertyBag();
		final PropertyBag response = new PropertyBag();

		int result;

		request.addInt(LENGTH, length);
		request.add(NAME, name);
		// ENCIPHER_NAME is sent only for a non-null master. PERSIST is always sent, so the short
		// overload explicitly sends false.
		if (master != null)
			request.add(ENCIPHER_NAME, master);
		request.addBool(PERSIST, persist);

		result = MessageHandler.SendMsg(QUEUE_NAME, "addKey", request, response);
		if (result != MessageHandler.MsgOk) {
			throw new KeyVaultException("add key: " + response.formatError(result));
		}

		// The generation assigned by the vault. It reads as 0 if the field is absent, even though
		// the status was OK.
		return response.getInt(GENERATION, 0);
	}

	@Override
	public int addKeyPair(final int length, final String name) throws KeyVaultException {
		// Short form with no encipher key and persist false, mirroring addKey.
		return addKeyPair(length, name, null, false);
	}

	@Override
	public int addKeyPair(final int length, final String name, final String master, final boolean persist)
		throws KeyVaultException {
		// Builds the same request shape as addKey (LENGTH, NAME, optional ENCIPHER_NAME, PERSIST).
		// Only the command name differs, so a change to one request format normally belongs in
		// both.
		final PropertyBag request = new PropertyBag();
		final PropertyBag response = new PropertyBag();

		int result;

		request.addInt(LENGTH, length);
		request.add(NAME, name);
		if (master != null)
			request.add(ENCIPHER_NAME, master);
		request.addBool(PERSIST, persist);

		result = MessageHandler.SendMsg(QUEUE_NAME, "addKeyPair", request, response);
		if (result != MessageHandler.MsgOk) {
			throw new KeyVaultException("add keypair: " + response.formatError(result));
		}

		return response.getInt(GENERATION, 0);
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see com.vmware.vdi.orchestratorj.keyvault.KeyVault#addMaster(java.lang.
	 * String)
	 */
	@Override
	public int addMaster(final String name) {
		final PropertyBag body = new PropertyBag();
		final PropertyBag response = new PropertyBag();

		int result;

		body.add(NAME, name);

		// Unlike the other add methods, failure is only logged through report and does not throw.
		// A 0 return therefore covers both a failed call and an OK response without GENERATION.
		result = MessageHandler.SendMsg(QUEUE_NAME, "addMaster", body, response);
		if (result != MessageHandler.MsgOk) {
			report(result, response, "add master key");
			return 0;
		}

		return response.getInt(GENERATION, 0);
	}

	@Override
	@Deprecated
	public Certificate addSelfSignedCertificate(
		final String name,
		final int keyLength,
		final int lifetime,
		final String friendlyName)
		throws KeyVaultException {
		// Deprecated short form. It fills in RSA_SHA1RSA, no store name and overwriteExisting
		// true.
		return addSelfSignedCertificate(
			name,
			SignatureAlgorithm.RSA_SHA1RSA,
			keyLength,
			lifetime,
			friendlyName,
			null,
			true);
	}

	@Override
	@Deprecated
	public Certificate addSelfSignedCertificate(
		final String name,
		final int keyLength,
		final int lifetime,
		final String friendlyName,
		final String storeName)
		throws KeyVaultException {
		// Deprecated form with a store. It fills in RSA_SHA1RSA and overwriteExisting true.
		return addSelfSignedCertificate(
			name,
			SignatureAlgorithm.RSA_SHA1RSA,
			keyLength,
			lifetime,
			friendlyName,
			storeName,
			true);
	}

	@Override
	public Certificate addSelfSignedCertificate(
		final String name,
		final SignatureAlgorithm signatureAlgorithm,
		final int keyLength,
		final int lifetime,
		final String friendlyName,
		final String storeName,
		final boolean overwriteExisting)
		throws KeyVaultException {
		final PropertyBag request = new PropertyBag();
		final PropertyBag response = new PropertyBag();
		final binaryResp binaryResponse = new binaryResp();

		int result;

		if (log.isTraceEnabled()) {
			log.trace("Creating self-signed certificate" + ": name=" + name + ", friendlyName="
				+ friendlyName + ", algorithm=" + signatureAlgorithm + ", storeName=" + storeName
				+ ", overwriteExisting=" + overwriteExisting);
		}

		request.add(NAME, name);
		// The signature algorithm travels as its oid field, not as its enum name.
		request.add(ALGORITHM, signatureAlgorithm.oid);
		request.addInt(KEY_LENGTH, keyLength);
		request.addInt(LIFETIME, lifetime);
		request.add(FRIENDLY_NAME, friendlyName);
		request.addBool(OVERWRITE_EXISTING, overwriteExisting);
		// STORE_NAME is left out of the request entirely when null rather than sent empty. The
		// same pattern appears in every store-aware method below.
		if (null != storeName) {
			request.add(STORE_NAME, storeName);
		}

		try {
			// No binary input goes with this command. The new certificate comes back only in
			// binaryResponse.
			result = MessageHandler.SendMsg(
				QUEUE_NAME,
				"AddSelfSignedCertificate",
				request,
				response,
				(ByteBuffer) null,
				binaryResponse);

			if (result != MessageHandler.MsgOk) {
				// On failure, the numeric "ErrorCode" chooses the exception type.
				// WIN_ERR_CERT_SERVICE_UNAVAILABLE gives KeyVaultUnavailableException. Any other
				// code, including an absent one read as 0, gives KeyVaultException.
				switch (response.getInt("ErrorCode", 0)) {
				case WIN_ERR_CERT_SERVICE_UNAVAILABLE:
					throw new KeyVaultUnavailableException("Add self-signed certificate: " + response.formatError(result));
				default:
					throw new KeyVaultException("Add self-signed certificate: " + response.formatError(result));
				}
			}

			// An OK status without certificate bytes is turned into an exception, so this method
			// never returns null.
			if (binaryResponse.bin == null) {
				throw new KeyVaultException("Add self-signed certificate: "
					+ "Unexpectedly returned without a cert");
			}

			return KeyVaultBinaryUtils.bytesToCertificate(binaryResponse.bin);
		}
		finally {
			// Runs on every path, including the throws above. bytesToCertificate must therefore
			// read bin inside the try, before this free.
			binaryResponse.free();
		}
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see com.vmware.vdi.orchestratorj.keyvault.KeyVault#clear()
	 */
	@Override
	public int clear() {
		final PropertyBag body = new PropertyBag();
		final PropertyBag response = new PropertyBag();

		int result;

		result = MessageHandler.SendMsg(QUEUE_NAME, "clear", body, response);
		if (result != MessageHandler.MsgOk) {
			report(result, response, "clear");
			return 0;
		}

		return response.getInt(COUNT, 0);
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see com.vmware.vdi.orchestratorj.keyvault.KeyVault#decipher(com.vmware.
	 * vdi.orchestratorj.keyvault.KeyName, byte[])
	 */
	@Override
	public byte[] decipher(final KeyName keyname, final byte[] data) throws KeyVaultException {
		// Short form with no transform.
		return decipher(keyname, null, data);
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see com.vmware.vdi.orchestratorj.keyvault.KeyVault#decipher(com.vmware.
	 * vdi.orchestratorj.keyvault.KeyName,
	 * com.vmware.vdi.orchestratorj.keyvault.KeyVaultTransform, byte[])
	 */
	@Override
	public byte[] decipher(
		final KeyName keyname,
		final KeyVaultTransform transform,
		final byte[] data)
		throws KeyVaultException {
		final PropertyBag request = new PropertyBag();
		final PropertyBag response = new PropertyBag();
		// The ciphertext goes to the vault as a direct ByteBuffer built by KeyVaultBinaryUtils,
		// not as a bag field.
		final ByteBuffer binaryIn = KeyVaultBinaryUtils.getDirectByteBuffer(data);
		final binaryResp binaryOut = new binaryResp();

		int result;

		// Decipher names both key name and generation, whereas encipher sends only the name. The
		// KeyName must therefore carry the generation that was used for enciphering.
		request.add(NAME, keyname.name);
		request.addInt(GENERATION, keyname.gen);
		if (transform != null) {
			// Transform settings travel as a nested bag under TRANSFORM and are left out when no
			// transform is given.
			request.addBag(TRANSFORM, transform.toPropertyBag());
		}

		try {
			result =
			MessageHandler.SendMsg(QUEUE_NAME, "decipher", request, response, binaryIn, binaryOut);
			if (result != MessageHandler.MsgOk) {
				throw new KeyVaultException("decipher: " + response.formatError(result));
			}

			// The plaintext is copied out of binaryOut here, before the finally block frees it.
			return KeyVaultBinaryUtils.getBytesFromBinaryResp(binaryOut);
		}
		finally {
			binaryOut.free();
		}
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see com.vmware.vdi.orchestratorj.keyvault.KeyVault#
	 * decipherWithDerivedKey(java.lang.String,
	 * com.vmware.vdi.orchestratorj.keyvault.KeyVault.HashAlgorithm, int,
	 * byte[], byte[])
	 */
	@Override
	public byte[] decipherWithDerivedKey(
		final String keyname,
		final HashAlgorithm hashalg,
		final int iterations,
		final byte[] salt,
		final byte[] data)
		throws KeyVaultException {
		// Short form with no transform.
		return decipherWithDerivedKey(keyname, hashalg, iterations, salt, null, data);
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see com.vmware.vdi.orchestratorj.keyvault.KeyVault#
	 * decipherWithDerivedKey(java.lang.String,
	 * com.vmware.vdi.orchestratorj.keyvault.KeyVault.HashAlgorithm, int,
	 * byte[], com.vmware.vdi.orchestratorj.keyvault.KeyVaultTransform, byte[])
	 */
	@Override
	public byte[] decipherWithDerivedKey(
		final String keyname,
		final HashAlgorithm hashalg,
		final int iterations,
		final byte[] salt,
		final KeyVaultTransform transform,
		final byte[] data)
		throws KeyVaultException {
		final PropertyBag request = new PropertyBag();
		final PropertyBag response = new PropertyBag();
		final ByteBuffer binaryIn = KeyVaultBinaryUtils.getDirectByteBuffer(data);
		final binaryResp binaryOut = new binaryResp();

		int result;

		request.add(NAME, keyname);
		// The hash algorithm is sent by its enum name(), so renaming an enum constant changes the
		// value the vault receives.
		request.add(HASH_ALGORITHM, hashalg.name());
		request.addInt(ITERATIONS, iterations);
		// The caller's salt is sent whole as a binary bag field. encipherWithDerivedKey instead
		// sends only SALT_LENGTH and receives the salt in its response.
		request.addBinary(SALT, salt);
		if (transform != null) {
			request.addBag(TRANSFORM, transform.toPropertyBag());
		}

		try {
			result =
			MessageHandler.SendMsg(
				QUEUE_NAME,
				"decipherWithDerivedKey",
				request,
				response,
				binaryIn,
				binaryOut);
			if (result != MessageHandler.MsgOk) {
				throw new KeyVaultException("decipherWithDerivedKey: " + response.formatError(result));
			}

			// Read before binaryOut is freed in finally.
			return KeyVaultBinaryUtils.getBytesFromBinaryResp(binaryOut);
		}
		finally {
			binaryOut.free();
		}
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see com.vmware.vdi.orchestratorj.keyvault.KeyVault#deriveKey(java.lang.
	 * String, java.lang.String, java.lang.String)
	 */
	@Override
	public int deriveKey(final String name, final String master, final String context)
		throws KeyVaultException {
		// Sends the new key's NAME, the source key as DERIVE_FROM_KEY, and the context string.
		// Returns the resulting GENERATION, or 0 if it is absent. A non-OK status throws.
		final PropertyBag request = new PropertyBag();
		final PropertyBag response = new PropertyBag();

		int result;

		request.add(NAME, name);
		request.add(DERIVE_FROM_KEY, master);
		request.add(CONTEXT, context);

		result = MessageHandler.SendMsg(QUEUE_NAME, "deriveKey", request, response);
		if (result != MessageHandler.MsgOk) {
			throw new KeyVaultException("derive operational key: " + response.formatError(result));
		}

		return response.getInt(GENERATION, 0);
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see com.vmware.vdi.orchestratorj.keyvault.KeyVault#encipher(java.lang.
	 * String, byte[])
	 */
	@Override
	public byte[] encipher(final String keyname, final byte[] data) throws KeyVaultException {
		// Short form with no transform.
		return encipher(keyname, null, data);
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see com.vmware.vdi.orchestratorj.keyvault.KeyVault#encipher(java.lang.
	 * String, com.vmware.vdi.orchestratorj.keyvault.KeyVaultTransform, byte[])
	 */
	@Override
	public byte[] encipher(
		final String keyname,
		final KeyVaultTransform transform,
		final byte[] data)
		throws KeyVaultException {
		final PropertyBag request = new PropertyBag();
		final PropertyBag response = new PropertyBag();
		final ByteBuffer binaryIn = KeyVaultBinaryUtils.getDirectByteBuffer(data);
		final binaryResp binaryOut = new binaryResp();

		int result;

		// Only the key name is sent, with no GENERATION, so choosing the generation is left to the
		// vault.
		request.add(NAME, keyname);
		if (transform != null) {
			request.addBag(TRANSFORM, transform.toPropertyBag());
		}

		try {
			result =
			MessageHandler.SendMsg(QUEUE_NAME, "encipher", request, response, binaryIn, binaryOut);
			if (result != MessageHandler.MsgOk) {
				throw new KeyVaultException("encipher: " + response.formatError(result));
			}

			// Ciphertext is copied out of binaryOut before the finally block frees it.
			return KeyVaultBinaryUtils.getBytesFromBinaryResp(binaryOut);
		}
		finally {
			binaryOut.free();
		}
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see com.vmware.vdi.orchestratorj.keyvault.KeyVault#
	 * encipherWithDerivedKey(java.lang.String,
	 * com.vmware.vdi.orchestratorj.keyvault.KeyVault.HashAlgorithm, int,
	 * byte[], byte[])
	 */
	@Override
	public byte[] encipherWithDerivedKey(
		final String keyname,
		final HashAlgorithm hashalg,
		final int iterations,
		final byte[] salt,
		final byte[] data)
		throws KeyVaultException {
		// Short form with no transform.
		return encipherWithDerivedKey(keyname, hashalg, iterations, salt, null, data);
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see com.vmware.vdi.orchestratorj.keyvault.KeyVault#
	 * encipherWithDerivedKey(java.lang.String,
	 * com.vmware.vdi.orchestratorj.keyvault.KeyVault.HashAlgorithm, int,
	 * byte[], com.vmware.vdi.orchestratorj.keyvault.KeyVaultTransform, byte[])
	 */
	@Override
	public byte[] encipherWithDerivedKey(
		final String keyname,
		final HashAlgorithm hashalg,
		final int iterations,
		final byte[] salt,
		final KeyVaultTransform transform,
		final byte[] data)
		throws KeyVaultException {
		final PropertyBag request = new PropertyBag();
		final PropertyBag response = new PropertyBag();
		final ByteBuffer binaryIn = KeyVaultBinaryUtils.getDirectByteBuffer(data);
		final binaryResp binaryOut = new binaryResp();

		int result;

		request.add(NAME, keyname);
		// Only the salt's length goes out, not its contents. A null salt throws
		// NullPointerException here, before any message is sent.
		request.addInt(SALT_LENGTH, salt.length);
		request.add(HASH_ALGORITHM, hashalg.name());
		request.addInt(ITERATIONS, iterations);
		if (transform != null) {
			request.addBag(TRANSFORM, transform.toPropertyBag());
		}

		try {
			result =
			MessageHandler.SendMsg(
				QUEUE_NAME,
				"encipherWithDerivedKey",
				request,
				response,
				binaryIn,
				binaryOut);
			if (result != MessageHandler.MsgOk) {
				throw new KeyVaultException("encipherWithDerivedKey: " + response.formatError(result));
			}

			// update salt buffer
			final byte[] returnedSalt = response.getBinaryByteArray(SALT);
			// Overwrites the caller's salt array in place, making it an output parameter. For
			// example, a 16-byte array receives returned bytes 0 to 15. If the response holds
			// fewer than 16 bytes, arraycopy throws ArrayIndexOutOfBoundsException and the
			// enciphered output is not returned.
			System.arraycopy(returnedSalt, 0, salt, 0, salt.length);

			// Extracted only after the salt copy succeeds, and before finally frees binaryOut.
			return KeyVaultBinaryUtils.getBytesFromBinaryResp(binaryOut);
		}
		finally {
			binaryOut.free();
		}
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see
	 * com.vmware.vdi.orchestratorj.keyvault.KeyVault#exists(com.vmware.vdi
	 * .orchestratorj.keyvault.KeyName)
	 */
	@Override
	public boolean exists(final KeyName keyname) {
		final PropertyBag request = new PropertyBag();
		final PropertyBag response = new PropertyBag();

		int result;

		// Looks the key up by name and generation.
		request.add(NAME, keyname.name);
		request.addInt(GENERATION, keyname.gen);

		// The command is spelled "exist". Any non-OK status reads as false whatever its cause, and
		// nothing is logged.
		result = MessageHandler.SendMsg(QUEUE_NAME, "exist", request, response);

		return result == MessageHandler.MsgOk;
	}
	
	@Override
	public byte[] exportCertificates(
		final String friendlyName,
		final String storeName,
		final KeyName masterRef,
		final HashAlgorithm hashalg,
		final int iterations)
		throws KeyVaultException {
		final PropertyBag request = new PropertyBag();
		final PropertyBag response = new PropertyBag();
		final binaryResp binaryOut = new binaryResp();

		int result;

		request.add(FRIENDLY_NAME, friendlyName);
		if (null != storeName) {
			request.add(STORE_NAME, storeName);
		}
		// The protecting key is named by masterRef's name and generation, sent under the same NAME
		// and GENERATION keys that other commands use for the key being operated on.
		request.add(NAME, masterRef.name);
		request.addInt(GENERATION, masterRef.gen);
		request.add(HASH_ALGORITHM, hashalg.name());
		request.addInt(ITERATIONS, iterations);

		try {
			result =
			MessageHandler.SendMsg(
				QUEUE_NAME,
				"exportCertificates",
				request,
				response,
				(ByteBuffer) null,
				binaryOut);
			if (result != MessageHandler.MsgOk) {
				throw new KeyVaultException("export certificates: " + response.formatError(result));
			}

			// The exported blob is copied out before binaryOut is freed.
			return KeyVaultBinaryUtils.getBytesFromBinaryResp(binaryOut);
		}
		finally {
			binaryOut.free();
		}
	}
	
	/*
	 * (non-Javadoc)
	 * 
	 * @see com.vmware.vdi.orchestratorj.keyvault.KeyVault#importCertificates(byte[])
	 */
	@Override
	public int importCertificates(final byte[] certificateBlob)
		throws KeyVaultException {
		// The request bag stays empty. The whole blob is the binary input, and no binary output is
		// requested. Returns COUNT, or 0 if the vault omits it.
		final PropertyBag request = new PropertyBag();
		final PropertyBag response = new PropertyBag();
		final ByteBuffer binaryIn = KeyVaultBinaryUtils.getDirectByteBuffer(certificateBlob);

		int result;

		result =
		MessageHandler.SendMsg(QUEUE_NAME, "importCertificates", request, response, binaryIn, null);
		if (result != MessageHandler.MsgOk) {
			throw new KeyVaultException("import certificates: " + response.formatError(result));
		}

		return response.getInt(COUNT, 0);
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see com.vmware.vdi.orchestratorj.keyvault.KeyVault#finish()
	 */
	@Override
	public void finish() {
		final PropertyBag request = new PropertyBag();
		final PropertyBag response = new PropertyBag();

		int result;

		// Failure is logged through report only, so callers have no way to learn that finish did
		// not succeed.
		result = MessageHandler.SendMsg(QUEUE_NAME, "finish", request, response);
		if (result != MessageHandler.MsgOk) {
			report(result, response, "finish");
		}
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see com.vmware.vdi.orchestratorj.keyvault.KeyVault#getCertificateChain(
	 * java.lang.String)
	 */
	@Override
	public Certificate[] getCertificateChain(final String friendlyName) throws KeyVaultException {
		// Delegates with no store, and from there with no selection mode.
		return getCertificateChain(friendlyName, null);
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see com.vmware.vdi.orchestratorj.keyvault.KeyVault#getCertificateChain(
	 * java.lang.String, java.lang.String,
	 * com.vmware.vdi.orchestratorj.keyvault.KeyVault.ChainSelectionMode)
	 */
	@Override
	public Certificate[] getCertificateChain(
		final String friendlyName,
		final String storeName,
		final ChainSelectionMode mode)
		throws KeyVaultException {
		final PropertyBag request = new PropertyBag();
		final PropertyBag response = new PropertyBag();
		final binaryResp binaryResponse = new binaryResp();

		int result;

		X509Certificate[] chain;

		request.add(FRIENDLY_NAME, friendlyName);
		if (null != storeName) {
			request.add(STORE_NAME, storeName);
		}
		if (null != mode) {
			// SELECTION_MODE is sent only when a mode is given. Its integer comes from modeToInt.
			request.addInt(SELECTION_MODE, modeToInt.get(mode));
		}

		try {
			result = MessageHandler.SendMsg(
				QUEUE_NAME,
				"getCertificateChain",
				request,
				response,
				(ByteBuffer) null,
				binaryResponse);
			if (result != MessageHandler.MsgOk) {
				throw new KeyVaultException("get certificate chain: " + response.formatError(result));
			}

			// Parses the returned bytes into a chain and then drops the root certificate. Both
			// steps run inside the try so they finish before binaryResponse is freed.
			chain = KeyVaultBinaryUtils.removeRootFromChain(
				KeyVaultBinaryUtils.bytesToCertificateChain(binaryResponse.bin));
		}
		finally {
			binaryResponse.free();
		}

		// A null parse result becomes an exception after the buffer is freed, so callers never
		// receive a null chain.
		if (chain == null) {
			throw new KeyVaultException("get certificate chain: empty");
		}

		return chain;
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see com.vmware.vdi.orchestratorj.keyvault.KeyVault#getCertificateChain(
	 * java.lang.String, java.lang.String)
	 */
	@Override
	public Certificate[] getCertificateChain(final String friendlyName, final String storeName)
		throws KeyVaultException {
		// Delegates with no selection mode.
		return getCertificateChain(friendlyName, storeName, null);
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see com.vmware.vdi.orchestratorj.keyvault.KeyVault#getCertificateCounts(
	 * java.lang.String)
	 */
	@Override
	public CertificateStoreCounts getCertificateCounts(final String friendlyName)
		throws KeyVaultException {
		// Delegates with no store.
		return getCertificateCounts(friendlyName, null);
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see com.vmware.vdi.orchestratorj.keyvault.KeyVault#getCertificateCounts(
	 * java.lang.String, java.lang.String)
	 */
	@Override
	public CertificateStoreCounts getCertificateCounts(final String friendlyName, final String storeName)
		throws KeyVaultException {
		final PropertyBag request = new PropertyBag();
		final PropertyBag response = new PropertyBag();

		int result;

		request.add(FRIENDLY_NAME, friendlyName);
		if (null != storeName) {
			request.add(STORE_NAME, storeName);
		}
		// Reuses the getCertificateChain command with COUNT_ONLY set to the string "true", not a
		// bool. No binary channel is opened and no selection mode is sent.
		request.add(COUNT_ONLY, "true");

		result = MessageHandler.SendMsg(QUEUE_NAME, "getCertificateChain", request, response);
		if (result != MessageHandler.MsgOk) {
			throw new KeyVaultException("get certificate counts: " + response.formatError(result));
		}

		// Each counter reads as 0 when the vault leaves it out.
		return new CertificateStoreCounts(
			response.getInt("certsChecked", 0),
			response.getInt("certsValid", 0),
			response.getInt("certsTimeInvalid", 0));
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see com.vmware.vdi.orchestratorj.keyvault.KeyVault#getCertificateKey(
	 * java.lang.String)
	 */
	@Override
	@Deprecated
	public PrivateKey getCertificateKey(final String friendlyName)
		throws KeyVaultException,
			NoSuchAlgorithmException,
			UnrecoverableKeyException {
		// Deprecated. Looks the key up by friendly name in the default store.
		return getCertificateKey(friendlyName, null);
	}
	
	/**
	 * Shared sender for every public getCertificateKey overload. The caller has already chosen the
	 * lookup in request (friendly name, issuer, or BINARY_IS_CERT). binaryIn carries a serial
	 * number, a certificate blob, or null.
	 */
	private PrivateKey getCertificateKey(final PropertyBag request, final ByteBuffer binaryIn)
	 throws UnrecoverableKeyException,
		KeyVaultException,
		NoSuchAlgorithmException
	{
		int result;
		
		final PropertyBag response = new PropertyBag();
		final binaryResp binaryOut = new binaryResp();

		try {
			result = MessageHandler.SendMsg(
				QUEUE_NAME,
				"getCertificateKey",
				request,
				response,
				binaryIn,
				binaryOut);
			if (result != MessageHandler.MsgOk) {
				// ErrorCode WIN_ERR_KEY_NOT_EXPORTABLE becomes UnrecoverableKeyException, so
				// callers can tell a key that cannot leave the vault from other failures. Every
				// other code, including an absent one read as 0, gives KeyVaultException.
				switch (response.getInt("ErrorCode", 0)) {
				case WIN_ERR_KEY_NOT_EXPORTABLE:
					throw new UnrecoverableKeyException("Private key is not exportable");
				default:
					throw new KeyVaultException("Unable to get certificate private key: " + response.formatError(result));
				}
			}

			// bytesToPrivateKey reads binaryOut.bin here, inside the try, before the finally block
			// frees it.
			return KeyVaultBinaryUtils.bytesToPrivateKey(binaryOut.bin);
		}
		finally {
			binaryOut.free();
		}
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see com.vmware.vdi.orchestratorj.keyvault.KeyVault#getCertificateKey(
	 * java.lang.String, java.lang.String)
	 */
	@Override
	@Deprecated
	public PrivateKey getCertificateKey(final String friendlyName, final String storeName)
		throws KeyVaultException,
			NoSuchAlgorithmException,
			UnrecoverableKeyException {
		final PropertyBag request = new PropertyBag();

		request.add(FRIENDLY_NAME, friendlyName);
		if (null != storeName) {
			request.add(STORE_NAME, storeName);
		}
		
		// The friendly-name lookup needs no binary input.
		return getCertificateKey(request, null);
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see com.vmware.vdi.orchestratorj.keyvault.KeyVault#getCertificateKey(
	 * javax.security.auth.x500.X500Principal, java.math.BigInteger,
	 * java.lang.String)
	 */
	@Override
	@Deprecated
	public PrivateKey getCertificateKey(
		final X500Principal issuer,
		final BigInteger serialNumber,
		final String storeName)
		throws KeyVaultException,
			NoSuchAlgorithmException,
			UnrecoverableKeyException {
		final PropertyBag request = new PropertyBag();

		ByteBuffer serial;

		if (null != issuer) {
			// The issuer is sent as its RFC 1779 string form. The same form is used by
			// removeCertificate and setFriendlyName.
			request.add(ISSUER_NAME, issuer.getName(X500Principal.RFC1779));
		}
		serial = null;
		if (null != serialNumber) {
			// The serial number travels as binary input, not as a bag field.
			serial = KeyVaultBinaryUtils.renderAsSerialNumber(serialNumber);
		}
		if (null != storeName) {
			request.add(STORE_NAME, storeName);
		}
		
		// Trace only. The rendered serial is parsed back into a BigInteger so the log shows what
		// will actually be sent, and "(MISMATCH)" flags a round trip that differs from the
		// argument.
		if (log.isTraceEnabled()) {
			StringBuilder sb = new StringBuilder("Requesting certificate key");
			if (null != issuer) {
				sb.append(", issuer: ").append(request.get(ISSUER_NAME, ""));
			}
			if (null != serial) {
				final BigInteger bi = KeyVaultBinaryUtils.createBigInteger(
					serial,
					serial.remaining());
				// Resets the position to 0 after createBigInteger has read the buffer, so the same
				// buffer is sent to the vault from its start.
				serial.rewind();
				sb.append(", serial: ").append(bi);
				if (!bi.equals(serialNumber)) {
					sb.append(" (MISMATCH)");
				}
			}
			if (null != storeName) {
				sb.append(", store: ").append(request.get(STORE_NAME, ""));
			}
			
			log.trace(sb.toString());
		}

		return getCertificateKey(request, serial);
	}

	
	/*
	 * (non-Javadoc)
	 * 
	 * @see com.vmware.vdi.orchestratorj.keyvault.KeyVault#getCertificateKey(
	 * java.security.cert.X509Certificate)
	 */
	@Override
	public PrivateKey getCertificateKey(final X509Certificate certificate)
		throws KeyVaultException,
			NoSuchAlgorithmException,
			UnrecoverableKeyException {
		// Delegates with no store.
		return getCertificateKey(certificate, null);
	}
	
	/*
	 * (non-Javadoc)
	 * 
	 * @see com.vmware.vdi.orchestratorj.keyvault.KeyVault#getCertificateKey(
	 * java.security.cert.X509Certificate, java.lang.String)
	 */
	@Override
	public PrivateKey getCertificateKey(final X509Certificate certificate, final String storeName)
		throws KeyVaultException,
			NoSuchAlgorithmException,
			UnrecoverableKeyException {
		final PropertyBag request = new PropertyBag();
		final ByteBuffer blob = KeyVaultBinaryUtils.renderAsCertificateBlob(certificate);

		// BINARY_IS_CERT is set only in this variant. The issuer/serial variant sends a serial
		// number as its binary input without this flag.
		request.addBool(BINARY_IS_CERT, true);
		if (null != storeName) {
			request.add(STORE_NAME, storeName);
		}

		if (log.isTraceEnabled()) {
			StringBuilder sb = new StringBuilder("Requesting certificate key");
			// Trace only. The blob is parsed back into a certificate and compared with the
			// argument. rewind then puts the position back to 0 before the same blob is sent.
			if (null != blob) {
				final X509Certificate cert = KeyVaultBinaryUtils.bytesToCertificate(blob);
				blob.rewind();
				sb.append(", certificate: ").append(cert);
				if (!cert.equals(certificate)) {
					sb.append(" (MISMATCH)");
				}
			}
			if (null != storeName) {
				sb.append(", store: ").append(request.get(STORE_NAME, ""));
			}
			
			log.trace(sb.toString());
		}

		return getCertificateKey(request, blob);
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see com.vmware.vdi.orchestratorj.keyvault.KeyVault#getData(com.vmware.
	 * vdi.orchestratorj.keyvault.KeyName, boolean)
	 */
	@Override
	public byte[] getData(final KeyName keyname, final boolean decipher) throws KeyVaultException {
		final PropertyBag request = new PropertyBag();
		final PropertyBag response = new PropertyBag();

		int result;

		request.add(NAME, keyname.name);
		request.addInt(GENERATION, keyname.gen);
		// The literal "decipher" flag asks for the stored data to be deciphered or returned as
		// stored.
		request.addBool("decipher", decipher);

		final binaryResp binaryOut = new binaryResp();
		try {
			result =
			MessageHandler.SendMsg(
				QUEUE_NAME,
				"getData",
				request,
				response,
				(ByteBuffer) null,
				binaryOut);
			if (result != MessageHandler.MsgOk) {
				throw new KeyVaultException("get application data: " + response.formatError(result));
			}

			// The data is copied out before binaryOut is freed.
			return KeyVaultBinaryUtils.getBytesFromBinaryResp(binaryOut);
		}
		finally {
			binaryOut.free();
		}
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see com.vmware.vdi.orchestratorj.keyvault.KeyVault#getRandom(int)
	 */
	@Override
	public byte[] getRandom(final int numBytes) throws KeyVaultException {
		// Delegates with no algorithm.
		return getRandom(numBytes, null);
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see com.vmware.vdi.orchestratorj.keyvault.KeyVault#getRandom(int,
	 * java.lang.String)
	 */
	@Override
	public byte[] getRandom(final int numBytes, final String algorithm) throws KeyVaultException {
		// Uses the common path with no buffer, so LENGTH carries numBytes.
		return getRandom(numBytes, null, algorithm);
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see com.vmware.vdi.orchestratorj.keyvault.KeyVault#getRandom(byte[])
	 */
	@Override
	public void getRandom(final byte[] buffer) throws KeyVaultException {
		// Delegates with no algorithm.
		getRandom(buffer, null);
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see com.vmware.vdi.orchestratorj.keyvault.KeyVault#getRandom(byte[],
	 * java.lang.String)
	 */
	@Override
	public void getRandom(final byte[] buffer, final String algorithm) throws KeyVaultException {
		// numBytes is 0 because LENGTH is not sent when a buffer exists. The buffer itself goes to
		// the vault as binary input.
		getRandom(0, buffer, algorithm);
	}

	/**
	 * Common path for all getRandom overloads. With buffer null, the random bytes are only returned.
	 * With a buffer, they are also written into it. A missing binary response is always an error.
	 */
	private byte[] getRandom(final int numBytes, final byte[] buffer, final String algorithm)
		throws KeyVaultException {
		final PropertyBag request = new PropertyBag();
		final PropertyBag response = new PropertyBag();
		final ByteBuffer binaryIn;
		final binaryResp binaryOut;

		int result;

		// LENGTH is sent only without a buffer and with a positive count. A count of 0 or less
		// produces a request with no length at all.
		if (buffer == null && numBytes > 0) {
			request.addInt(LENGTH, numBytes);
		}
		if (algorithm != null) {
			request.add(ALGORITHM, algorithm);
		}
		// When a buffer is given, its current contents are sent as binary input.
		binaryIn = buffer == null ? null : KeyVaultBinaryUtils.getDirectByteBuffer(buffer);
		binaryOut = new binaryResp();

		try {
			result =
			MessageHandler.SendMsg(QUEUE_NAME, "getRandom", request, response, binaryIn, binaryOut);
			if (result != MessageHandler.MsgOk) {
				throw new KeyVaultException("get random: " + response.formatError(result));
			}

			final byte[] rand = KeyVaultBinaryUtils.getBytesFromBinaryResp(binaryOut);
			if (rand == null) {
				throw new KeyVaultException("get random: no response");
			}
			if (buffer != null) { // copy the random bytes back into the caller's buffer
				// A response shorter than the buffer is an error. A longer one fills the buffer
				// from its start, and the rest exists only in the returned array. For example,
				// with a 16-byte buffer and a 32-byte response, buffer receives bytes 0 to 15, and
				// the void overloads discard the other 16.
				if (rand.length < buffer.length) {
					throw new KeyVaultException("get random: short response");
				}
				for (int i = 0; i < buffer.length; i++) {
					buffer[i] = rand[i];
				}
			}

			return rand;
		}
		finally {
			binaryOut.free();
		}
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see com.vmware.vdi.orchestratorj.keyvault.KeyVault#setRandomSeed(byte[])
	 */
	@Override
	public void setRandomSeed(final byte[] seed) throws KeyVaultException {
		setRandomSeed(seed, null);
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see
	 * com.vmware.vdi.orchestratorj.keyvault.KeyVault#setRandomSeed(byte[],
	 * java.lang.String)
	 */
	@Override
	public void setRandomSeed(final byte[] seed, final String algorithm) throws KeyVaultException {
		final PropertyBag request = new PropertyBag();
		final PropertyBag response = new PropertyBag();

		int result;

		if (algorithm != null) {
			request.add(ALGORITHM, algorithm);
		}
		// The seed is sent only as binary input, and no binary output is requested.
		final ByteBuffer binaryIn = KeyVaultBinaryUtils.getDirectByteBuffer(seed);

		result =
		MessageHandler.SendMsg(QUEUE_NAME, "setRandomSeed", request, response, binaryIn, null);
		if (result != MessageHandler.MsgOk) {
			throw new KeyVaultException("set random seed: " + response.formatError(result));
		}
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see com.vmware.vdi.orchestratorj.keyvault.KeyVault#init(boolean)
	 */
	@Override
	public boolean init(final boolean rekey) {
		final PropertyBag body = new PropertyBag();
		final PropertyBag response = new PropertyBag();

		int result;

		body.addBool(REKEY, rekey);

		// The response is ignored. Only the status decides the return value, and a failure is not
		// logged.
		result = MessageHandler.SendMsg(QUEUE_NAME, "init", body, response);

		return result == MessageHandler.MsgOk;
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see com.vmware.vdi.orchestratorj.keyvault.KeyVault#latest(java.lang.
	 * String)
	 */
	@Override
	public int latest(final String name) {
		final PropertyBag request = new PropertyBag();
		final PropertyBag response = new PropertyBag();

		int result;

		request.add(NAME, name);

		// Failure returns 0 without logging, the same value as a response missing GENERATION.
		result = MessageHandler.SendMsg(QUEUE_NAME, "latest", request, response);
		if (result != MessageHandler.MsgOk) {
			return 0;
		}

		return response.getInt(GENERATION, 0);
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see com.vmware.vdi.orchestratorj.keyvault.KeyVault#list(java.lang.String)
	 */
	@Override
	public String[] list(final String name) {
		final PropertyBag request = new PropertyBag();
		final PropertyBag response = new PropertyBag();

		int result;
		int count;
		String names;
		String[] list;

		request.add(NAME, name);

		result = MessageHandler.SendMsg(QUEUE_NAME, "list", request, response);
		if (result != MessageHandler.MsgOk) {
			// Failure gives an empty array, never null.
			return new String[0];
		}

		count = response.getInt(COUNT, 0);
		names = response.get(NAMES, "");
		// NAMES arrives as one string joined with ", ". A name that itself contains ", " splits
		// into extra entries. Such mismatches are only logged at debug and never corrected.
		list = names.isEmpty() ? new String[0] : names.split(", ");
		if (list.length != count) {
			log.debug("list mismatch due to splitter usage");
		}

		return list;
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see com.vmware.vdi.orchestratorj.keyvault.KeyVault#info(com.vmware.vdi.
	 * orchestratorj.keyvault.KeyName)
	 */
	@Override
	public Map<String, String> info(final KeyName keyname) throws Exception {
		final PropertyBag request = new PropertyBag();
		final PropertyBag response = new PropertyBag();

		int result;

		request.add(NAME, keyname.name);
		request.addInt(GENERATION, keyname.gen);

		result = MessageHandler.SendMsg(QUEUE_NAME, "info", request, response);
		if (result != MessageHandler.MsgOk) {
			throw new KeyVaultException("info: " + response.formatError(result));
		}

		// Every response field is returned as text. putData reads KEY_LENGTH from this map to size
		// a missing IV or salt.
		return response.toStringMap(true);
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see
	 * com.vmware.vdi.orchestratorj.keyvault.KeyVault#putData(byte[],
	 * java.lang.String, java.lang.String)
	 */
	@Override
	public int putData(final byte[] data, final String name, final String opKey)
		throws KeyVaultException {
		// Short form with no transform.
		return putData(data, name, opKey, null);
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see
	 * com.vmware.vdi.orchestratorj.keyvault.KeyVault#putData(byte[],
	 * java.lang.String, java.lang.String,
	 * com.vmware.vdi.orchestratorj.keyvault.KeyVaultTransform)
	 */
	@Override
	public int putData(
		final byte[] data,
		final String name,
		final String opKey,
		final KeyVaultTransform transform)
		throws KeyVaultException {
		final PropertyBag request = new PropertyBag();
		final PropertyBag response = new PropertyBag();

		int result;

		final ByteBuffer binaryIn = KeyVaultBinaryUtils.getDirectByteBuffer(data);
		request.add(NAME, name);
		// The operational key is named under ENCIPHER_NAME, the same field addKey uses for its
		// master.
		request.add(ENCIPHER_NAME, opKey);

		if (transform != null) {
			// A missing IV or salt is generated on the caller's transform object itself, sized
			// from the operational key's KEY_LENGTH as reported by info(). This has to run before
			// toPropertyBag so the filled values are sent. Any failure here is rethrown as
			// KeyVaultException carrying only the message. That includes a missing KEY_LENGTH,
			// since Integer.parseInt(null) throws NumberFormatException.
			if (transform.getIV() == null || transform.getSalt() == null) {
				int keyLength;
				try {
					Map<String, String> keyInfo = info(new KeyName(opKey));
					keyLength = Integer.parseInt(keyInfo.get(KEY_LENGTH));
				}
				catch (Exception e) {
					throw new KeyVaultException("Failed to get operational key length: " + e.getMessage());
				}

				if (transform.getIV() == null) {
					transform.setIV(keyLength);
				}
				if (transform.getSalt() == null) {
					transform.setSalt(keyLength);
				}
			}

			request.addBag(TRANSFORM, transform.toPropertyBag());
		}

		// The data goes as binary input with no binary output. The stored GENERATION is returned,
		// or 0 if it is absent.
		result =
		MessageHandler.SendMsg(QUEUE_NAME, "putData", request, response, binaryIn, null);
		if (result != MessageHandler.MsgOk) {
			throw new KeyVaultException("put application data: " + response.formatError(result));
		}

		return response.getInt(GENERATION, 0);
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see com.vmware.vdi.orchestratorj.keyvault.KeyVault#removeData(java.lang.
	 * String)
	 */
	@Override
	public int removeData(final String name) {
		final PropertyBag request = new PropertyBag();
		final PropertyBag response = new PropertyBag();

		int result;

		request.add(NAME, name);

		// Same "remove" command as removeKey, but without checkDependents. Failure is logged
		// through report and gives 0 instead of throwing.
		result = MessageHandler.SendMsg(QUEUE_NAME, "remove", request, response);

		if (result != MessageHandler.MsgOk) {
			report(result, response, "remove application data");
			return 0;
		}

		// COUNT from the vault, or 0 if it is absent.
		return response.getInt(COUNT, 0);
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see com.vmware.vdi.orchestratorj.keyvault.KeyVault#removeKey(java.lang.
	 * String)
	 */
	@Override
	public int removeKey(final String name) throws KeyVaultException {
		final PropertyBag request = new PropertyBag();
		final PropertyBag response = new PropertyBag();

		int result;

		request.add(NAME, name);
		// checkDependents is the only request difference from removeData. Here a non-OK status
		// throws.
		request.addBool("checkDependents", true);

		result = MessageHandler.SendMsg(QUEUE_NAME, "remove", request, response);

		if (result != MessageHandler.MsgOk) {
			throw new KeyVaultException("remove key: " + response.formatError(result));
		}

		return response.getInt(COUNT, 0);
	}
	
	/*
	 * (non-Javadoc)
	 * 
	 * @see
	 * com.vmware.vdi.orchestratorj.keyvault.KeyVault#getEndEntityCertificates(java.lang.String)
	 */
	@Override
	public Certificate[] getEndEntityCertificates(final String friendlyName)
		throws KeyVaultException {
		// Delegates with no store.
		return getEndEntityCertificates(friendlyName, null);
	}
	
	/*
	 * (non-Javadoc)
	 * 
	 * @see com.vmware.vdi.orchestratorj.keyvault.KeyVault#getEndEntityCertificates(
	 * java.lang.String, java.lang.String)
	 */
	@Override
	public Certificate[] getEndEntityCertificates(
		final String friendlyName,
		final String storeName)
		throws KeyVaultException {
		final PropertyBag request = new PropertyBag();
		final PropertyBag response = new PropertyBag();
		final binaryResp binaryResponse = new binaryResp();

		int result;

		X509Certificate[] certs;

		request.add(FRIENDLY_NAME, friendlyName);
		if (null != storeName) {
			request.add(STORE_NAME, storeName);
		}

		try {
			result = MessageHandler.SendMsg(
				QUEUE_NAME,
				"getEndEntityCertificates",
				request,
				response,
				(ByteBuffer) null,
				binaryResponse);
			if (result != MessageHandler.MsgOk) {
				throw new KeyVaultException("getEndEntityCertificates: " + response.formatError(result));
			}
			// Unlike getCertificateChain, the root is kept and no selection mode is sent.
			certs = KeyVaultBinaryUtils.bytesToCertificateChain(binaryResponse.bin);
		}
		finally {
			binaryResponse.free();
		}

		// A null parse result becomes an empty array rather than an exception, so callers always
		// get an array.
		if (certs == null) {
			certs = new X509Certificate[0];
		}
		
		return certs;
	}
	
	@Override
	public void purgeInvalidCertificates(final String friendlyName, final String storeName)
		throws KeyVaultException {

		final PropertyBag request = new PropertyBag();
		final PropertyBag response = new PropertyBag();

		int result;

		// The certificates are chosen by friendly name and optional store. Success returns nothing
		// further.
		request.add(FRIENDLY_NAME, friendlyName);
		if (null != storeName) {
			request.add(STORE_NAME, storeName);
		}

		result = MessageHandler.SendMsg(QUEUE_NAME, "purgeInvalidCertificates", request, response);
		if (result != MessageHandler.MsgOk) {
			throw new KeyVaultException("purgeInvalidCertificates: " + response.formatError(result));
		}
	}
	
	/*
	 * (non-Javadoc)
	 * 
	 * @see com.vmware.vdi.orchestratorj.keyvault.KeyVault#removeCertificate(
	 * javax.security.auth.x500.X500Principal, java.math.BigInteger,
	 * java.lang.String)
	 */
	@Override
	public void removeCertificate(
		final X500Principal issuer,
		final BigInteger serialNumber,
		final String storeName)
		throws KeyVaultException {

		final PropertyBag request = new PropertyBag();
		final PropertyBag response = new PropertyBag();

		int result;

		ByteBuffer serial;

		if (null != issuer) {
			// The certificate is identified by issuer string and serial, as in the issuer form of
			// getCertificateKey.
			request.add(ISSUER_NAME, issuer.getName(X500Principal.RFC1779));
		}
		serial = null;
		if (null != serialNumber) {
			serial = KeyVaultBinaryUtils.renderAsSerialNumber(serialNumber);
		}
		if (null != storeName) {
			request.add(STORE_NAME, storeName);
		}
		
		if (log.isTraceEnabled()) {
			// Logs issuer and store but not the serial. request.get returns "" for a field that
			// was never added.
			log.trace("Requesting remove certificate" + ": issuer=" + request.get(ISSUER_NAME, "") + ", store=" + request.get(STORE_NAME, ""));
		}
		
		// The serial, or null when none was given, is the only binary input.
		result = MessageHandler.SendMsg(QUEUE_NAME, "removeCertificate", request, response, serial, null);
		if (result != MessageHandler.MsgOk) {
			throw new KeyVaultException("removeCertificate: " + response.formatError(result));
		}
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see com.vmware.vdi.orchestratorj.keyvault.KeyVault#setFriendlyName(
	 * javax.security.auth.x500.X500Principal, java.math.BigInteger,
	 * java.lang.String, java.lang.String)
	 */
	@Override
	public void setFriendlyName(
		final X500Principal issuer,
		final BigInteger serialNumber,
		final String storeName,
		final String newFriendlyName)
		throws KeyVaultException {

		final PropertyBag request = new PropertyBag();
		final PropertyBag response = new PropertyBag();

		int result;

		// NEW_FRIENDLY_NAME is always added. The certificate itself is located by issuer, serial
		// and store, as in removeCertificate.
		request.add(NEW_FRIENDLY_NAME, newFriendlyName);
		if (null != issuer) {
			request.add(ISSUER_NAME, issuer.getName(X500Principal.RFC1779));
		}
		ByteBuffer serial = null;
		if (null != serialNumber) {
			serial = KeyVaultBinaryUtils.renderAsSerialNumber(serialNumber);
		}
		if (null != storeName) {
			request.add(STORE_NAME, storeName);
		}
		
		// The serial goes as binary input, and no binary output is requested.
		result = MessageHandler.SendMsg(QUEUE_NAME, "setFriendlyName", request, response, serial, null);
		if (result != MessageHandler.MsgOk) {
			throw new KeyVaultException("setFriendlyName: " + response.formatError(result));
		}
	}
	
	/*
	 * (non-Javadoc)
	 * 
	 * @see com.vmware.vdi.orchestratorj.keyvault.KeyVault#validateCertificateChain(
	 * java.security.cert.X509Certificate[], java.lang.String)
	 */
	@Override
	public CertificateValidationResults validateCertificateChain(
		final X509Certificate[] chain,
		final String subject)
		throws KeyVaultException {
		final PropertyBag request = new PropertyBag();
		final PropertyBag response = new PropertyBag();

		int result;
		// The whole chain is rendered into one blob sent as binary input. The subject goes under
		// HOST_NAME.
		ByteBuffer blob = KeyVaultBinaryUtils.renderAsCertificateBlob(chain);
		request.add(HOST_NAME, subject);

		result = MessageHandler.SendMsg(
			QUEUE_NAME,
			"validateCertificateChain",
			request,
			response,
			blob,
			null);

		// Logged before the status check, so failed responses are traced too.
		if (log.isTraceEnabled()) {
			log.trace("validateCertificateChain response: " + response);
		}

		if (result != MessageHandler.MsgOk) {
			throw new KeyVaultException("validateCertificateChain: " + response.formatError(result));
		}

		// Reached only on OK status. Passes the subject and true, whereas
		// generateCertificateValidationResults passes null and false. Absent text fields become
		// null, codes 0, and selfSigned false.
		return new CertificateValidationResults(
			chain,
			subject,
			true,
			response.get(RESULT, null),
			response.get(CERT_INVALID_REASONS, null),
			response.get(CHAIN_INVALID_REASONS, null),
			response.getInt(CERT_ERROR_CODE, 0),
			response.getInt(CERT_INFO_CODE, 0),
			response.getInt(CHAIN_ERROR_CODE, 0),
			response.getInt(CHAIN_INFO_CODE, 0),
			response.getInt(CHAIN_POLICY_CODE, 0),
			response.getBool(CERT_SELF_SIGNED, false));
	}

	/**
	 * Builds results locally from values the caller supplies, without sending any message. The
	 * subject is always null and the flag always false.
	 */
	public CertificateValidationResults generateCertificateValidationResults(
		 final X509Certificate[] chain,
		 final String result,
		 final String certReasons,
		 final String chainReasons,
		 final int certError,
		 final int certInfo,
		 final int chainError,
		 final int chainInfo,
		 final int chainPolicy,
		 final boolean selfSigned)
	{
		return new CertificateValidationResults(
			chain,
			null,
			false,
			result,
			certReasons,
			chainReasons,
			certError,
			certInfo,
			chainError,
			chainInfo,
			chainPolicy,
			selfSigned);
	}
}
