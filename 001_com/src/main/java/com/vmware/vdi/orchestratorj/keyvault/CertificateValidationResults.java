package com.vmware.vdi.orchestratorj.keyvault;

import java.security.cert.X509Certificate;

import org.apache.log4j.Logger;

/**
 *  This class holds the results from a call to {@link KeyVault#validateCertificateChain}.
 *
 */
public class CertificateValidationResults {
    /**
     * Used only to note reason tokens that parseReasons cannot map to a flag.
     */
    private static final Logger log = Logger.getLogger(CertificateValidationResults.class);
	/**
	 * Kept exactly as passed to the constructor and returned as is; index 0 is taken as the
	 * end-entity certificate.
	 */
	private final X509Certificate[] certificateChain;
    private final String expectedSubjectName;
    private final boolean generatedByKeyVault;
    private final String validationResult;
    /**
     * Reason names separated by a comma and one space. Null or empty means no reasons, and all
     * matching flags stay false.
     */
    private final String endEntityInvalidReasons;
    private final String chainInvalidReasons;
    private final int certErrorBits;
    private final int certInfoBits;
    private final boolean certSelfSigned;
    private final int chainErrorBits;
    private final int chainInfoBits;
    private final int chainPolicyCode;

    // Split validation reasons
	
	private boolean cantCheckRevoked = false;
	private boolean expired = false;
	private boolean nameMismatch = false;
	private boolean noTrust = false;
	private boolean notYetValid = false;
	private boolean revoked = false;
	private boolean wrongUsage = false;
	
	/**
	 * The chain has no nameMismatch or wrongUsage flag, and chainIncomplete is set from the
	 * partialChain token.
	 */
	private boolean chainCantCheckRevoked = false;
	private boolean chainExpired = false;
	private boolean chainIncomplete = false;
	private boolean chainNoTrust = false;
	private boolean chainNotYetValid = false;
	private boolean chainRevoked = false;
	/**
	 * Set whenever chainInvalidReasons is non-empty, whether or not any token was recognised.
	 */
	private boolean chainUnsafe = false;
	
	/**
	 * The reason flags mean nothing until parseReasons has run, so every reason getter checks this
	 * first.
	 */
	private boolean parsedReasons = false;

	/**
	 * Constant names must match the reason tokens exactly because valueOf is case-sensitive.
	 * Renaming one makes that token unrecognised. invalid is accepted but sets no flag.
	 */
	private enum invalidReasons {
		cantCheckRevoked, expired, invalid, nameMismatch, noTrust, notYetValid, partialChain, revoked, wrongUsage 
	}
	
	private void parseReasons(){
		if (endEntityInvalidReasons != null && !endEntityInvalidReasons.isEmpty()) {

			// For example, "expired, revoked" gives ["expired", "revoked"]. With no space,
			// "expired,revoked" stays one token, and valueOf rejects it.
			String[] reasons = endEntityInvalidReasons.split(", ");

			for (String reason : reasons) {
				try {
					// An unknown name throws IllegalArgumentException. It is caught per token, so
					// later tokens are still parsed.
					invalidReasons reasonEnum = invalidReasons.valueOf(reason);

					switch (reasonEnum) {
					case cantCheckRevoked:
						cantCheckRevoked = true;
						break;
					case expired:
						expired = true;
						break;
					case nameMismatch:
						nameMismatch = true;
						break;
					case noTrust:
						noTrust = true;
						break;
					case notYetValid:
						notYetValid = true;
						break;
					case revoked:
						revoked = true;
						break;
					case wrongUsage:
						wrongUsage = true;
						break;

					// partialChain and invalid reach here for the end-entity certificate and set
					// nothing.
					default:
					}

				} catch (IllegalArgumentException iae) {
					// Only logged at debug level. An unknown token leaves every flag unchanged.
					log.debug("Unhandled end-entity certificate invalidity reason: " + reason);
				}

			}

		}

		if (chainInvalidReasons != null && !chainInvalidReasons.isEmpty()) {
			String[] reasons = chainInvalidReasons.split(", ");

			for (String reason : reasons) {
				try {
					invalidReasons reasonEnum = invalidReasons.valueOf(reason);

					switch (reasonEnum) {
					case cantCheckRevoked:
						chainCantCheckRevoked = true;
						break;
					case expired:
						chainExpired = true;
						break;
					case noTrust:
						chainNoTrust = true;
						break;
					case notYetValid:
						chainNotYetValid = true;
						break;
					case revoked:
						chainRevoked = true;
						break;
					case partialChain:
						chainIncomplete = true;
						break;

					// nameMismatch, wrongUsage and invalid reach here for the chain and set
					// nothing.
					default:
					}

				} catch (IllegalArgumentException iae) {
					log.debug("Unhandled certificate chain invalidity reason: " + reason);
				}

			}
			// Set after the loop whatever the tokens were. An unrecognised token alone still makes
			// isNoTrust return true.
			chainUnsafe = true;
		}
		// Flags only ever change from false to true, and the input strings are final, so parsing
		// again would give the same flags.
		parsedReasons = true;
	}
	/**
	 * Get the error bits for the end-entity certificate
	 * @return See dwError in <code>CERT_CHAIN_POLICY_STATUS</code>
	 */
	public int getCertErrorBits() {
		return certErrorBits;
	}
	/**
	 *  The {@link X509Certificate} chain. For an expected result, {@link #endEntityCertificate()} will return the certificate information for the end-entity certificate 
	 * @return The {@link X509Certificate} chain.
	 */
	public X509Certificate[] getCertificateChain() {
		return certificateChain;
	}
	
	/**
	 * Get the info bits for the end-entity certificate
	 * @return See dwInfoStatus in <code>CERT_CHAIN_POLICY_STATUS</code>
	 */
	public int getCertInfoBits() {
		return certInfoBits;
	}

	/**
	 * Get the chain error bits for the top-level error in the certificate chain
	 * @return See dwError in <code>CERT_CHAIN_POLICY_STATUS</code>
	 */
	public int getChainErrorBits() {
		return chainErrorBits;
	}
	
	/**
	 * Get the chain info bits for the top-level error in the certificate chain
	 * @return See dwInfo in <code>CERT_CHAIN_POLICY_STATUS</code>
	 */
	public int getChainInfoBits() {
		return chainInfoBits;
	}
	
	/**
	 * Get the list of reasons that the certificate chain is invalid (if supplied in the CERT_CHAIN_PARA structure)
	 * @return A string enumerating the reasons that the certificate chain is invalid. If no reasons are supplied, this property is an empty string
	 */
	public String getChainInvalidReasons() {
		return chainInvalidReasons;
	}
	
	/**
	 * Get the chain policy code that the validation engine uses; this corresponds to the Extended Key Usage OID
	 * @return An integer representing the Extended Key Usage OID that was used to validate the certificate chain
	 */
	public int getChainPolicyCode() {
		return chainPolicyCode;
	}
	/**
	 * Get the list of reasons that the end-entity certificate is invalid.
	 * @return A string enumerating the reasons that the end-entity certificate is invalid. If no reasons are supplied, this property is an empty string
	 */
	public String getEndEntityInvalidReasons() {
		return endEntityInvalidReasons;
	}
	/**
	 * Get the expected subject name that was used while validating during a call to {@link KeyVault#validateCertificateChain(X509Certificate[], String)}
	 * @return The subject name expected in the end-entity certificate
	 */
	public String getExpectedSubjectName() {
		return expectedSubjectName;
	}
	/**
	 * Get the result of the certificate chain validation
	 * @return OK for valid certificate chains; otherwise, an error message is returned
	 */
	public String getValidationResult() {
		return validationResult;
	}

	/**
	 * Is the certificate chain self-signed?
	 * @return True if the end-entity certificate is reported as self-signed
	 */
	public boolean isSelfSigned() {
		return certSelfSigned;
	}
	/**
	 * Does the certificate chain pass all tests for validity?
	 * @return True if the result from {@link #getValidationResult()} is <code>OK</code>; otherwise false
	 */
	public boolean isValid() {
		// A null result gives false, and "ok" in any letter case counts as valid.
		return "OK".equalsIgnoreCase(validationResult);
	}
	
	/**
	 * Is the certificate self-generated by Key Vault?
	 * @return True, if Key Vault indicates that the certificate is self-generated; otherwise false
	 */
	public boolean isGeneratedByKeyVault(){
		return generatedByKeyVault;
	}
	
	/**
	 * Can the revocation status of the end-entity certificate not be checked?
	 * @return True if a problem with revocation checking was reported; otherwise false
	 */
	public boolean isCantCheckRevoked() {
		// Every reason getter parses on first use. The same flags come out whichever getter runs
		// first.
		if (!parsedReasons){
			parseReasons();
		}
		return cantCheckRevoked;
	}

	/**
	 * Is the end-entity certificate past its validity period?
	 * @return True if the certificate is expired; otherwise false
	 */
	public boolean isExpired() {
		if (!parsedReasons){
			parseReasons();
		}
		return expired;
	}

	
	/**
	 * Return if the subject of the end-entity certificate is not the expected value.
	 * @return If the subject of the end-entity certificate does not match the expected subject name, this value is true; otherwise it is false
	 */
	public boolean isNameMismatch() {
		if (!parsedReasons){
			parseReasons();
		}
		return nameMismatch;
	}
	/**
	 * Is the end-entity certificate untrusted, or was any invalidity reason reported for the certificate chain?
	 * @return True if the end-entity certificate is untrusted or the certificate chain has invalidity reasons; otherwise false
	 */
	public boolean isNoTrust() {
		if (!parsedReasons){
			parseReasons();
		}
		// True for end-entity noTrust, or for any chain reason at all, because chainUnsafe covers
		// every non-empty chain reason string.
		if (noTrust){
			return true;
		}
		if (chainUnsafe){
			return true;
		}			
		return false; 
		
	}
    /**
     * Is the end-entity certificate not yet within its validity period?
     * @return True if the validity period of the certificate has not started yet; otherwise false
     */
	public boolean isNotYetValid() {
		if (!parsedReasons){
			parseReasons();
		}
		return notYetValid;
	}

    /**
     * Is the end-entity certificate revoked?
     * @return True if the certificate is reported as revoked; otherwise false
     */
	public boolean isRevoked() {
		if (!parsedReasons){
			parseReasons();
		}
		return revoked;
	}
	/**
	 * Is the end-entity certificate being used for its intended purpose?
	 * @return true if the certificate intended purpose doesn't match its actual usage
	 */
	public boolean isWrongUsage() {
		if (!parsedReasons){
			parseReasons();
		}
		return wrongUsage;
	}
	/**
	 * Fetch the end-entity certificate from the certificate chain
	 * @return The end-entity certificate (first certificate in the chain), or null if no certificate chain is returned by {@link #getCertificateChain()}
	 */
	public X509Certificate endEntityCertificate(){
		// Only a null chain returns null. An empty array throws ArrayIndexOutOfBoundsException on
		// index 0.
		if (certificateChain == null){
			return null;
		}
		return certificateChain[0];
	}
	/**
	 * Initialize a new {@link CertificateValidationResults} instance. Normally, this is not called by an application.
	 */
	CertificateValidationResults(
	        X509Certificate[] certificateChain
	        , String expectedSubjectName
	        , boolean generatedByKeyVault
	        , String validationResult
	        , String endEntityInvalidReasons
	        , String chainInvalidReasons
	        , int certErrorBits
	        , int certInfoBits
	        , int chainErrorBits
	        , int chainInfoBits
	        , int chainPolicyCode
	        , boolean selfSigned
	        ){
	    // The array reference is stored with no copy, so the caller and this object share one
	    // array.
	    this.certificateChain = certificateChain;
	    this.expectedSubjectName = expectedSubjectName;
	    this.generatedByKeyVault = generatedByKeyVault;
	    this.validationResult = validationResult;
	    this.endEntityInvalidReasons = endEntityInvalidReasons;
	    this.chainInvalidReasons = chainInvalidReasons;
	    this.certErrorBits = certErrorBits;
	    this.certInfoBits = certInfoBits;
	    // The selfSigned argument comes last in the parameter list but is stored here as
	    // certSelfSigned.
	    this.certSelfSigned = selfSigned;
	    this.chainErrorBits = chainErrorBits;
	    this.chainInfoBits = chainInfoBits;
	    this.chainPolicyCode = chainPolicyCode;
	}
	


}
