package com.vmware.vdi.orchestratorj.keyvault;

import java.math.BigInteger;
import java.security.NoSuchAlgorithmException;
import java.security.PrivateKey;
import java.security.UnrecoverableKeyException;
import java.security.cert.Certificate;
import java.security.cert.X509Certificate;
import java.util.Map;

import javax.security.auth.x500.X500Principal;

/**
 * <code>KeyVault</code> represents a Key Vault.
 */
public interface KeyVault {
	/**
	 * Picks one certificate when several match; it is passed to the three-argument
	 * getCertificateChain.
	 */
	enum ChainSelectionMode {
	    /**
	     * Select the first valid certificate
	     */
	    FirstValid,
	    /**
	     * Select the certificate with the earliest Valid From date
	     */
	    EarliestStart,
	    /**
	     * Select the certificate with the latest Valid To date
	     */
	    LatestExpiry
	}

	/**
	 * SHA-1 and SHA-2 digest names. In this interface they are passed as prfId, the PBKDF2 digest,
	 * to the derived-key cipher methods and to exportCertificates.
	 */
	enum HashAlgorithm {
		SHA1,
		SHA224,
		SHA256,
		SHA384,
		SHA512
	}
	
	/**
	 * Each constant carries the dotted OID string of its signature algorithm. It is passed to the
	 * addSelfSignedCertificate overload that takes an explicit algorithm.
	 */
	enum SignatureAlgorithm {
        /**
         * The OID 1.2.840.113549.1.1.5, representing RSA signature with SHA-1.
         */
		RSA_SHA1RSA("1.2.840.113549.1.1.5"),
        /**
         * The OID 1.2.840.113549.1.1.11, representing RSA signature with SHA-256.
         */
        RSA_SHA256RSA("1.2.840.113549.1.1.11"),
		/**
		 * This semicolon ends the constant list and the trailing comma before it is legal Java, so
		 * a new constant goes above this line.
		 */
		;
		/**
		 * No modifier, so only code in this package can read the OID. There is no getter.
		 */
		final String oid;
		/**
		 * Enum constructors are implicitly private, so only the constants declared above ever
		 * exist.
		 */
		SignatureAlgorithm(String oid) {
			this.oid = oid;
		}
	}

	/**
    * Add a Context to the Key Vault with the given Length and Name. This operation requires access to Writer Key Name.
    * @param length The key length, in bits, for new Context 
    * @param name The Name for new Context 
    * @return The Context Id for the newly added context upon success 
     * @throws KeyVaultException 
    */
	int addContext(int length, String name) throws KeyVaultException;
	/**
	 * Add a Key to the Key Vault, with the given Length and Name. This operation requires access to Writer Key Name.
	 * @param length The key length, in bits
	 * @param name The Name to be associated with the added Key
	 * @param master The Name of the Key that enciphers the added Key, or null for none
	 * @param persist Whether the Key is persisted
	 * @return The Key Number of newly created Key
	 * @throws KeyVaultException 
	 */
	int addKey(int length, String name, String master, boolean persist) throws KeyVaultException;
	/**
	 * Add a Key to the Key Vault, with the given Length and Name. This operation requires access to Writer Key Name.
	 * @param length The key length, in bits
	 * @param name The Name to associate with the Key
	 * @return The Key Number of newly created Key
	 * @throws KeyVaultException 
	 */
	int addKey(int length, String name)  throws KeyVaultException;
	/**
	 * Add a RSA Key Pair to the Key Vault, with the given Length and Name. This operation requires access to Writer Key Name.
	 * @param length The key length, in bits
	 * @param name The Name to associate with the Key Pair
	 * @return The Status as an Integer
	 * @throws KeyVaultException 
	 */

	int addKeyPair(int length, String name)  throws KeyVaultException;
	/**
	 * Overload that also takes a master key name and a persist flag, the same extra parameters as addKey(int,
	 * String, String, boolean).
	 */
	int addKeyPair(int length, String name, String master, boolean persist)  throws KeyVaultException;
	
	/**
	 * Add a Master Key to the Key Vault, with the given Name.
	 * @param name The Name to be associated with the added Master Key
	 * @return The Status as an Integer
	 */
	int addMaster(String name);
	
	/**
	 * Add a Self-Signed Certificate to the Key Vault. The certificate is generated in the default store, using the supplied parameters.
	 * @param subject Subject for the certificate
	 * @param bits RSA Key Length in bits
	 * @param days Certificate Validity Period in days
	 * @param friendlyName Friendly Name for the certificate
	 * @return {@link Certificate}
	 * @throws KeyVaultException
	 */
	@Deprecated
	Certificate addSelfSignedCertificate(String subject, int bits, int days, String friendlyName)
	        throws KeyVaultException;

	/**
	 * Add a Self-Signed Certificate to the Key Vault. The certificate is generated in the specified store, using the supplied parameters.
	 * @param subject Subject for the certificate
	 * @param bits RSA Key Length in bits
	 * @param days Certificate Validity Period in days
	 * @param friendlyName Friendly Name for the certificate
	 * @param storeName Name of the certificate store
	 * @return {@link Certificate}
	 * @throws KeyVaultException
	 */
	@Deprecated
	Certificate addSelfSignedCertificate(String subject, int bits, int days, String friendlyName, String storeName)
	        throws KeyVaultException;

	/**
	 * Add a Self-Signed Certificate to the Key Vault. The certificate is generated in the specified store, using the supplied parameters.
	 * @param subject Subject for the certificate
	 * @param signatureAlgorithm Signature algorithm to use to sign the certificate
	 * @param bits RSA Key Length in bits
	 * @param days Certificate Validity Period in days
	 * @param friendlyName Friendly Name for the certificate
	 * @param storeName Name of the certificate store
	 * @param overwriteExisting Whether certificates that already have this Friendly Name are replaced
	 * @return {@link Certificate}
	 * @throws KeyVaultException
	 */
	Certificate addSelfSignedCertificate(String subject, SignatureAlgorithm signatureAlgorithm, int bits, int days,
	        String friendlyName, String storeName, boolean overwriteExisting) throws KeyVaultException;

	/**
	 * Purge invalid certificates
	 * 
	 * @param friendlyName
	 *            Friendly Name of the certificates
	 * @param storeName
	 *            Name of the certificate store
	 * @throws KeyVaultException
	 */
	void purgeInvalidCertificates(String friendlyName, String storeName) throws KeyVaultException;

	/**
	 * Clear the Key Vault storage and the Key Name List
	 * @return The number of items removed, or 0 on failure
	 */
	int clear();
	
	
	/**
	 * Decipher data using the default Context. This operation requires access to Key Name.
	 * @param keyname The Key Name used for the decipher operation
	 * @param data The data to decipher
	 * @return The deciphered data
	 * @throws KeyVaultException 
	 */
	byte[] decipher(KeyName keyname, byte[] data)  throws KeyVaultException;
	
	/**
	 * Decipher data using the specified transform. This operation requires access to Key Name.
	 * @param keyname The Key Name used for the decipher operation
	 * @param transform The transform to apply
	 * @param data The data to decipher
	 * @return The deciphered data
	 * @throws KeyVaultException 
	 */
	byte[] decipher(KeyName keyname, KeyVaultTransform transform, byte[] data)  throws KeyVaultException;
	
	/**
	 * Decipher using a PBKDF2-derived key. This operation requires access to Key Name.
	 * @param keyname The Key Name used for the decipher operation
	 * @param prfId Digest used in PBKDF2 for key stretching
	 * @param rounds Number of rounds of PBKDF2
	 * @param salt Salt used in PBKDF2 for key stretching
	 * @param ciphertext The data to decipher
	 * @return The deciphered data
	 * @throws KeyVaultException 
	 */
	byte[] decipherWithDerivedKey(String keyname, HashAlgorithm prfId, int rounds, byte[] salt, byte[] ciphertext)  throws KeyVaultException;
	
	/**
	 * Decipher using a PBKDF2-derived key. This operation requires access to Key Name.
	 * @param keyname The Key Name used for the decipher operation
	 * @param prfId Digest used in PBKDF2 for key stretching
	 * @param rounds Number of rounds of PBKDF2
	 * @param salt Salt used in PBKDF2 for key stretching
	 * @param transform The transform to apply
	 * @param data The data to decipher
	 * @return The deciphered data
	 * @throws KeyVaultException 
	 */
	byte[] decipherWithDerivedKey(String keyname, HashAlgorithm prfId, int rounds, byte[] salt, KeyVaultTransform transform, byte[] data)  throws KeyVaultException;
	
	/**
	 * Derive a new Key using an existing Key.
	 * @param name The Name to use for the new Key
	 * @param master The Key to use to derive
	 * @param context The Context of the new Key
	 * @return The new Key Number upon success
	 * @throws KeyVaultException 
	 */
	int deriveKey(String name, String master, String context)  throws KeyVaultException;
	
	/**
	 * Encipher data using the default Context. This operation requires access to Key Name.
	 * @param keyname The Key Name used for the encipher operation
	 * @param data The data to encipher
	 * @return The enciphered data
	 * @throws KeyVaultException 
	 */
	byte[] encipher(String keyname, byte[] data)  throws KeyVaultException;
	
	/**
	 * Encipher data using the specified transform. This operation requires access to Key Name.
	 * @param keyname The Key Name used for the encipher operation
	 * @param transform The transform to apply
	 * @param data The data to encipher
	 * @return The enciphered data
	 * @throws KeyVaultException 
	 */
	byte[] encipher(String keyname, KeyVaultTransform transform, byte[] data)  throws KeyVaultException;
	
	/**
	 * Encipher using a PBKDF2-derived key. This operation requires access to Key Name.
	 * @param keyname The Key Name used for the encipher operation
	 * @param prfId Digest used in PBKDF2 for key stretching
	 * @param rounds Number of rounds of PBKDF2
	 * @param salt Salt used in PBKDF2 for key stretching
	 * @param data The data to encipher
	 * @return The enciphered data
	 * @throws KeyVaultException 
	 */
	byte[] encipherWithDerivedKey(String keyname, HashAlgorithm prfId, int rounds, byte[] salt, byte[] data)  throws KeyVaultException;
	
	/**
	 * Encipher using a PBKDF2-derived key. This operation requires access to Key Name.
	 * @param keyname The Key Name used for the encipher operation
	 * @param prfId Digest used in PBKDF2 for key stretching
	 * @param rounds Number of rounds of PBKDF2
	 * @param salt Salt used in PBKDF2 for key stretching
	 * @param transform The transform to apply
	 * @param data The data to encipher
	 * @return The enciphered data
	 * @throws KeyVaultException 
	 */
	byte[] encipherWithDerivedKey(String keyname, HashAlgorithm prfId, int rounds, byte[] salt, KeyVaultTransform transform, byte[] data) throws KeyVaultException;
	
	/**
	 * Check if a specified Key Name exists in the default Context.
	 * @param keyname The Key Name to check for existence
	 * @return True if specified Key Name exists; otherwise false
	 */
	boolean exists(KeyName keyname);
	
	/**
	 * Export the specified Certificate in PEM format from the specified store.
	 * @param friendlyName Friendly Name of the certificates
	 * @param storeName Name of the certificate store
	 * @param masterRef {@link KeyName} of the Key that protects the exported private keys
	 * @param prfId Digest for use with PBKDF2
	 * @param rounds Number of rounds of PBKDF2 to apply
	 * @return An Octet String with certificate data in PEM format
	 * @throws KeyVaultException 
	 */
	byte[] exportCertificates(String friendlyName, String storeName, KeyName masterRef, HashAlgorithm prfId, int rounds) throws KeyVaultException;

	/**
	 * The overloads add, in turn, a store name and a ChainSelectionMode. The shorter forms do
	 * not state which store or mode applies.
	 */
	Certificate[] getCertificateChain(String friendlyName) throws KeyVaultException;
    Certificate[] getCertificateChain(String friendlyName, String storeName) throws KeyVaultException;
	Certificate[] getCertificateChain(String friendlyName, String storeName, ChainSelectionMode selectionMode) throws KeyVaultException;
    /**
     * Same friendlyName parameter as getCertificateChain, with an optional store name.
     */
    Certificate[] getEndEntityCertificates(String friendlyName) throws KeyVaultException;
    Certificate[] getEndEntityCertificates(String friendlyName, String storeName) throws KeyVaultException;

	/**
	 * Get information about the certificates.
	 * @param friendlyName Friendly Name of the certificates to count
	 * @param storeName Name of the certificate store
	 * @return Total with total number of certificate store entries, and valid with the number of certificate store entries that contain a certificate with a private key and are currently valid
	 * @throws KeyVaultException 
	 */
	CertificateStoreCounts getCertificateCounts(String friendlyName) throws KeyVaultException;
    /**
     * Same as the overload above with an explicit store. The result also carries
     * exValidityPeriod, which the return text above does not list.
     */
    CertificateStoreCounts getCertificateCounts(String friendlyName, String storeName) throws KeyVaultException;
	
	/**
	 * The deprecated forms look the key up by friendly name, or by issuer name and serial number. The
	 * forms below take the certificate itself.
	 */
	@Deprecated
	PrivateKey getCertificateKey(String friendlyName) throws KeyVaultException, NoSuchAlgorithmException, UnrecoverableKeyException;
	@Deprecated
    PrivateKey getCertificateKey(String friendlyName, String storeName) throws KeyVaultException, NoSuchAlgorithmException, UnrecoverableKeyException;
    @Deprecated
    PrivateKey getCertificateKey(X500Principal issuer, BigInteger serialNumber, String storeName)
            throws KeyVaultException, NoSuchAlgorithmException, UnrecoverableKeyException;
    /**
     * Callers must handle both java.security exceptions as well as KeyVaultException.
     */
    PrivateKey getCertificateKey(X509Certificate certificate)
                    throws KeyVaultException, NoSuchAlgorithmException, UnrecoverableKeyException;
    /**
     * Same lookup as the one-argument form, within the named store.
     */
    PrivateKey getCertificateKey(X509Certificate certificate, String storeName)
            throws KeyVaultException, NoSuchAlgorithmException, UnrecoverableKeyException;

	/**
	 * Get the data stored in a Key Name from the default Context.
	 * @param keyname The Key Name used for the get data operation
	 * @param decipher Whether the data is deciphered before it is returned
	 * @return The data
	 * @throws KeyVaultException 
	 */
	byte[] getData(KeyName keyname, boolean decipher) throws KeyVaultException;
	
	/**
	 * Get random data using the default algorithm.
	 * @param size Number of bytes of data
	 * @return The requested number of random bytes
	 * @throws KeyVaultException 
	 */
	byte[] getRandom(int size)  throws KeyVaultException;
	/**
	 * Get random data using the specified algorithm.
	 * @param size Number of bytes of data
	 * @param algorithm Name of the random number algorithm
	 * @return The requested number of random bytes
	 * @throws KeyVaultException 
	 */
	byte[] getRandom(int size, String algorithm)  throws KeyVaultException;
	/**
	 * Get random data using the default algorithm.
	 * @param buffer Buffer with size that will be filled with random octets
	 * @throws KeyVaultException 
	 */
	void getRandom(byte[] buffer)  throws KeyVaultException;
	/**
	 * Get random data using the specified algorithm.
	 * @param buffer Buffer with size that will be filled with random octets
	 * @param algorithm Name of the random number algorithm
	 * @throws KeyVaultException 
	 */
	void getRandom(byte[] buffer, String algorithm)  throws KeyVaultException;
	
	/**
	 * Seed the default cryptographic random number generator.
	 * @param seed The seed to add to the CPRNG
	 * @throws KeyVaultException 
	 */
	void setRandomSeed(byte[] seed)  throws KeyVaultException;
	/**
	 * Seed the specified cryptographic random number generator.
	 * @param seed The seed to add to the CPRNG
	 * @param algorithm Name of the random number algorithm
	 * @throws KeyVaultException 
	 */
	void setRandomSeed(byte[] seed, String algorithm)  throws KeyVaultException;
	
	/**
	 * Import the certificates contained in data.
	 * @param data the data containing the importable certificates
	 * @return the total imported
	 * @throws KeyVaultException
	 */
	int importCertificates(byte[] data) throws KeyVaultException;
	
	/**
	 * Get information out Map with key-value pairs describing the key with a given KeyName.
	 * @param keyname Name of the key
	 * @return Returns the data in a Map with zero or more key-values.
	 * @throws Exception 
	 */
	Map<String, String> info(KeyName keyname) throws Exception;
	
	/**
	 * Initialize the Key Vault.
	 * @param rekey Whether to give each master key a new generation on initialization
	 * @return Whether the initialization succeeded
	 */
	boolean init(boolean rekey);
	
	/**
	 * Get the latest generated version for a given KeyName.
	 * @param name Name of the key
	 * @return The latest version for the named key as an Integer
	 */
	int latest(String name);
	
	/**
	 * Get a list of KeyNames in a provided Context.
	 * @param name Name of the context
	 * @return Returns the KeyNames enumerated as a list.
	 */
	String[] list(String name);
	
	/**
	 * Store data in Key Vault under the provided name. This operation requires access to Key Name.
	 * @param data The data to store in a Key Name
	 * @param name The output name for a Key Name
	 * @param opKey The Name of the operational Key that enciphers the data
	 * @return The version of the created Key Name or an Integer error code
	 * @throws KeyVaultException 
	 */
	int putData(byte[] data,String name,String opKey) throws KeyVaultException;
	
	/**
	 * Store data in Key Vault under the provided name. This operation requires access to Key Name.
	 * @param data The data to store in a Key Name
	 * @param name The output name for a Key Name
	 * @param opKey The Name of the operational Key that enciphers the data
	 * @param transform The transform to apply
	 * @return The version of the created Key Name or an Integer error code
	 * @throws KeyVaultException 
	 */
	int putData(byte[] data,String name,String opKey,KeyVaultTransform transform) throws KeyVaultException;
	
	
	/**
	 * Remove the latest version of the specified Key Name in the default Context.
	 * @param name The Key Name to remove
	 * @return The number of items removed, or 0 on failure
	 */
	int removeData(String name);
	
	/**
	 * Remove a Key with the given Name.
	 * @param name The Name of the Key to remove
	 * @return The Status as an Integer
	 * @throws KeyVaultException 
	 */
	int removeKey(String name) throws KeyVaultException;
	
	/**
	 * Removes certificate and its associated key from the keystore. If the certificate cannot be removed, an exception is thrown.
	 * @param issuer Issuer Name of the certificate
	 * @param serialNumber certificate's Serial Number
	 * @param storeName Name of the certificate store
	 * @throws KeyVaultException 
	 */
	void removeCertificate(X500Principal issuer, BigInteger serialNumber, String storeName) throws KeyVaultException;

	/**
	 *  Set a friendly name for the certificate specified by issuer and/or serialNumber from keystore and associate it with provided friendly name (replacing existing friendly name).
	 * @param issuer Issuer Name
	 * @param serialNumber certificate's Serial Number
	 * @param storeName Name of the certificate store
	 * @param newFriendlyName Friendly Name
	 * @throws KeyVaultException 
	 */
    void setFriendlyName(X500Principal issuer, BigInteger serialNumber, String storeName, String newFriendlyName) throws KeyVaultException;
	/**
	 * Validate a certificate chain
	 * @param certificateChain The X509Certificate chain to be validated
	 * @param expectedSubjectName Expected subject name in the end-entity certificate.
	 * @return CertificateValidationResults detailing the outcome of the validation
	 * @throws KeyVaultException
	 */
	CertificateValidationResults validateCertificateChain(X509Certificate[] certificateChain, String expectedSubjectName) throws KeyVaultException;
	
	/**
	 * Prepares the Key Vault before shut down.
	 */
	void finish();
}
