/*
 * Answers the requests listed in REQUESTS from in-memory lists kept per storeName, and picks
 * entries by friendly name or by issuer and serial number, with the serial read by
 * KeyVaultBinaryUtils.createBigInteger. Chains are built from certificates held in any store.
 * Exports are PEM, with exportable keys encrypted under the Base64 form of a vault secret.
 * Validation fills the reply fields from time, host-name and chain checks. Failures are thrown
 * through KeyVaultQueue.fail.
 */
package net.calvero.workspace.windowsagent.host;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.InputStreamReader;
import java.io.StringWriter;
import java.math.BigInteger;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.PrivateKey;
import java.security.SecureRandom;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.security.interfaces.RSAPrivateCrtKey;
import java.security.interfaces.RSAPublicKey;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.function.Predicate;
import java.util.stream.Collectors;

import javax.security.auth.x500.X500Principal;

import com.vmware.vdi.orchestratorj.keyvault.KeyVaultBinaryUtils;

import net.calvero.workspace.windowsagent.orchestrator.PropertyBag;

import org.bouncycastle.asn1.ASN1ObjectIdentifier;
import org.bouncycastle.asn1.pkcs.PrivateKeyInfo;
import org.bouncycastle.asn1.x500.RDN;
import org.bouncycastle.asn1.x500.X500Name;
import org.bouncycastle.asn1.x500.style.BCStyle;
import org.bouncycastle.asn1.x500.style.IETFUtils;
import org.bouncycastle.asn1.x509.AlgorithmIdentifier;
import org.bouncycastle.cert.X509CertificateHolder;
import org.bouncycastle.cert.jcajce.JcaX509CertificateConverter;
import org.bouncycastle.cert.jcajce.JcaX509v3CertificateBuilder;
import org.bouncycastle.jce.provider.BouncyCastleProvider;
import org.bouncycastle.openssl.PEMKeyPair;
import org.bouncycastle.openssl.PEMParser;
import org.bouncycastle.openssl.PKCS8Generator;
import org.bouncycastle.openssl.jcajce.JcaPEMKeyConverter;
import org.bouncycastle.openssl.jcajce.JcaPEMWriter;
import org.bouncycastle.openssl.jcajce.JcaPKCS8Generator;
import org.bouncycastle.openssl.jcajce.JceOpenSSLPKCS8EncryptorBuilder;
import org.bouncycastle.operator.DefaultAlgorithmNameFinder;
import org.bouncycastle.operator.jcajce.JcaContentSignerBuilder;

/**
 * STAND-IN for the certificate side of the agent's Key Vault (see {@link KeyVaultQueue}), which
 * these machines lack. Certificates are kept in memory, per store name (one default store when a
 * request names none), each with its private key if any, a friendly name, and whether the key may
 * be exported. Certificates are made with BouncyCastle.
 */
class CertificateStore {
    static final Set<String> REQUESTS = Set.of("AddSelfSignedCertificate", "getCertificateChain",
            "getEndEntityCertificates", "getCertificateKey", "removeCertificate", "setFriendlyName",
            "purgeInvalidCertificates", "exportCertificates", "importCertificates", "validateCertificateChain");

    private static final int ERR_KEY_NOT_EXPORTABLE = 0x8009000B;
    private static final int ERR_CN_NO_MATCH = 0x800B010F;
    private static final int TRUST_NOT_TIME_VALID = 0x1, TRUST_UNTRUSTED_ROOT = 0x20, TRUST_PARTIAL_CHAIN = 0x10000;
    private static final int TRUST_SELF_SIGNED = 0x8;

    private static class Entry {
        final X509Certificate cert;
        final PrivateKey key;
        final boolean exportable;
        String friendlyName;

        Entry(X509Certificate cert, PrivateKey key, boolean exportable, String friendlyName) {
            this.cert = cert;
            this.key = key;
            this.exportable = exportable;
            this.friendlyName = friendlyName;
        }
    }

    private final KeyVaultQueue vault;
    private final Map<String, List<Entry>> stores = new HashMap<>();
    private final SecureRandom random = new SecureRandom();

    CertificateStore(KeyVaultQueue vault) {
        this.vault = vault;
    }

    /** Empties every store; answers how many entries went. */
    int clear() {
        int count = stores.values().stream().mapToInt(List::size).sum();
        stores.clear();
        return count;
    }

    byte[] request(String hint, PropertyBag body, PropertyBag response, byte[] in) throws Exception {
        List<Entry> store = stores.computeIfAbsent(body.get("storeName", ""), s -> new ArrayList<>());
        String friendlyName = body.get("friendlyName", null);
        List<Entry> named = store.stream().filter(e -> Objects.equals(e.friendlyName, friendlyName))
                .collect(Collectors.toList());
        switch (hint) {
        case "AddSelfSignedCertificate": {
            KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
            generator.initialize(body.getInt("keyLength", 2048), random);
            KeyPair pair = generator.generateKeyPair();
            String subjectName = body.get("name", "");
            X500Name subject = new X500Name(subjectName.contains("=") ? subjectName : "CN=" + subjectName);
            long now = System.currentTimeMillis();
            String algorithm = new DefaultAlgorithmNameFinder()
                    .getAlgorithmName(new ASN1ObjectIdentifier(body.get("algorithm", "1.2.840.113549.1.1.11")));
            X509Certificate cert = new JcaX509CertificateConverter().getCertificate(new JcaX509v3CertificateBuilder(
                    subject, new BigInteger(63, random), new Date(now),
                    new Date(now + body.getInt("lifeTime", 365) * 86_400_000L), subject, pair.getPublic())
                    .build(new JcaContentSignerBuilder(algorithm).build(pair.getPrivate())));
            if (body.getBool("overwriteExisting", false)) {
                store.removeAll(named);
            }
            store.add(new Entry(cert, pair.getPrivate(), true, friendlyName));
            return cert.getEncoded();
        }
        case "getCertificateChain": {
            if (body.getBool("countOnly", false)) {
                List<Entry> valid = named.stream().filter(e -> e.key != null && isSelfSigned(last(chain(e.cert))))
                        .collect(Collectors.toList());
                response.addInt("certsChecked", named.size());
                response.addInt("certsValid", valid.size());
                response.addInt("certsTimeInvalid", (int) valid.stream().filter(e -> isTimeValid(e.cert)).count());
                return null;
            }
            Entry chosen;
            switch (body.getInt("selectionMode", 0)) {
            case 1:
                chosen = named.stream().max(Comparator.comparing(e -> e.cert.getNotAfter())).orElse(null);
                break;
            case 2:
                chosen = named.stream().min(Comparator.comparing(e -> e.cert.getNotBefore())).orElse(null);
                break;
            default:
                chosen = named.stream().filter(e -> isTimeValid(e.cert)).findFirst().orElse(null);
            }
            if (chosen == null) {
                throw KeyVaultQueue.fail("No certificate to choose named " + friendlyName);
            }
            return encode(chain(chosen.cert));
        }
        case "getEndEntityCertificates":
            return encode(named.stream().map(e -> e.cert).filter(c -> c.getBasicConstraints() < 0)
                    .collect(Collectors.toList()));
        case "getCertificateKey": {
            Entry entry;
            if (body.getBool("binaryIsCert", false)) {
                X509Certificate cert = certificates(in).get(0);
                entry = find(store, e -> e.cert.equals(cert));
            } else {
                entry = in != null ? find(store, byIssuerAndSerial(body, in)) : find(named, e -> e.key != null);
            }
            if (entry.key == null) {
                throw KeyVaultQueue.fail("The certificate has no private key");
            }
            if (!entry.exportable) {
                response.addInt("ErrorCode", ERR_KEY_NOT_EXPORTABLE);
                throw KeyVaultQueue.fail("The private key is not exportable");
            }
            return entry.key.getEncoded();
        }
        case "removeCertificate":
            store.remove(find(store, byIssuerAndSerial(body, in)));
            return null;
        case "setFriendlyName":
            find(store, byIssuerAndSerial(body, in)).friendlyName = body.get("newFriendlyName", "");
            return null;
        case "purgeInvalidCertificates":
            store.removeIf(e -> Objects.equals(e.friendlyName, friendlyName) && !isTimeValid(e.cert));
            return null;
        case "exportCertificates": {
            char[] password = Base64.getEncoder()
                    .encodeToString(vault.secret(body.get("name", null), body.getInt("gen", 0))).toCharArray();
            StringWriter text = new StringWriter();
            try (JcaPEMWriter writer = new JcaPEMWriter(text)) {
                for (Entry entry : named) {
                    writer.writeObject(entry.cert);
                    if (entry.key != null && entry.exportable) {
                        writer.writeObject(new JcaPKCS8Generator(entry.key,
                                new JceOpenSSLPKCS8EncryptorBuilder(PKCS8Generator.AES_256_CBC)
                                        .setProvider(new BouncyCastleProvider()).setPRF(prf(body.get("hashAlgorithm", "SHA256")))
                                        .setIterationCount(body.getInt("iterations", 10000)).setPassword(password)
                                        .build()));
                    }
                }
            }
            return text.toString().getBytes(StandardCharsets.US_ASCII);
        }
        case "importCertificates":
            response.addInt("count", importInto(stores.computeIfAbsent("", s -> new ArrayList<>()), in));
            return null;
        case "validateCertificateChain":
            validate(certificates(in), body.get("hostName", null), response);
            return null;
        default:
            throw KeyVaultQueue.fail("Unknown request " + hint);
        }
    }

    private static Entry find(List<Entry> entries, Predicate<Entry> match) throws GeneralSecurityException {
        return entries.stream().filter(match).findFirst()
                .orElseThrow(() -> KeyVaultQueue.fail("No such certificate"));
    }

    /** Matches the request's issuer (RFC 1779 form, when sent) and serial number (the binary input). */
    private static Predicate<Entry> byIssuerAndSerial(PropertyBag body, byte[] serial) {
        String issuer = body.get("issuerName", null);
        BigInteger number = serial == null ? null : KeyVaultBinaryUtils.createBigInteger(ByteBuffer.wrap(serial), serial.length);
        return e -> (issuer == null || issuer.equals(e.cert.getIssuerX500Principal().getName(X500Principal.RFC1779)))
                && (number == null || number.equals(e.cert.getSerialNumber()));
    }

    private static AlgorithmIdentifier prf(String hashAlgorithm) throws GeneralSecurityException {
        switch (hashAlgorithm) {
        case "SHA1":
            return PKCS8Generator.PRF_HMACSHA1;
        case "SHA224":
            return PKCS8Generator.PRF_HMACSHA224;
        case "SHA256":
            return PKCS8Generator.PRF_HMACSHA256;
        case "SHA384":
            return PKCS8Generator.PRF_HMACSHA384;
        case "SHA512":
            return PKCS8Generator.PRF_HMACSHA512;
        default:
            throw KeyVaultQueue.fail("Unknown hash algorithm " + hashAlgorithm);
        }
    }

    /**
     * Takes DER or PEM certificates, and the PEM private keys that come with them, into the store;
     * such keys may not be exported. Each certificate's friendly name is its subject name.
     */
    private static int importInto(List<Entry> store, byte[] in) throws Exception {
        List<X509Certificate> certs = new ArrayList<>();
        List<PrivateKey> keys = new ArrayList<>();
        if (new String(in, StandardCharsets.US_ASCII).trim().startsWith("-----BEGIN")) {
            JcaPEMKeyConverter converter = new JcaPEMKeyConverter();
            try (PEMParser parser = new PEMParser(new InputStreamReader(new ByteArrayInputStream(in), StandardCharsets.US_ASCII))) {
                for (Object object = parser.readObject(); object != null; object = parser.readObject()) {
                    if (object instanceof X509CertificateHolder) {
                        certs.add(new JcaX509CertificateConverter().getCertificate((X509CertificateHolder) object));
                    } else if (object instanceof PEMKeyPair) {
                        keys.add(converter.getKeyPair((PEMKeyPair) object).getPrivate());
                    } else if (object instanceof PrivateKeyInfo) {
                        keys.add(converter.getPrivateKey((PrivateKeyInfo) object));
                    }
                }
            }
        } else {
            certs = certificates(in);
        }
        for (X509Certificate cert : certs) {
            PrivateKey key = keys.stream().filter(k -> k instanceof RSAPrivateCrtKey
                    && cert.getPublicKey() instanceof RSAPublicKey
                    && ((RSAPrivateCrtKey) k).getModulus().equals(((RSAPublicKey) cert.getPublicKey()).getModulus()))
                    .findFirst().orElse(null);
            store.add(new Entry(cert, key, false, cert.getSubjectX500Principal().getName()));
        }
        return certs.size();
    }

    private static List<X509Certificate> certificates(byte[] in) throws Exception {
        if (in == null || in.length == 0) {
            throw KeyVaultQueue.fail("No certificate");
        }
        return CertificateFactory.getInstance("X.509").generateCertificates(new ByteArrayInputStream(in)).stream()
                .map(c -> (X509Certificate) c).collect(Collectors.toList());
    }

    private static byte[] encode(List<X509Certificate> certs) throws GeneralSecurityException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        for (X509Certificate cert : certs) {
            out.writeBytes(cert.getEncoded());
        }
        return out.toByteArray();
    }

    private static boolean isTimeValid(X509Certificate cert) {
        Date now = new Date();
        return !now.before(cert.getNotBefore()) && !now.after(cert.getNotAfter());
    }

    private static boolean isSignedBy(X509Certificate cert, X509Certificate issuer) {
        try {
            cert.verify(issuer.getPublicKey());
            return cert.getIssuerX500Principal().equals(issuer.getSubjectX500Principal());
        } catch (GeneralSecurityException e) {
            return false;
        }
    }

    private static boolean isSelfSigned(X509Certificate cert) {
        return isSignedBy(cert, cert);
    }

    private static X509Certificate last(List<X509Certificate> chain) {
        return chain.get(chain.size() - 1);
    }

    private boolean isHeld(X509Certificate cert) {
        return stores.values().stream().flatMap(List::stream).anyMatch(e -> e.cert.equals(cert));
    }

    /** The certificates, end entity first, completed with the issuers that the vault holds. */
    private List<X509Certificate> chain(X509Certificate... certs) {
        List<X509Certificate> chain = new ArrayList<>(List.of(certs));
        while (!isSelfSigned(last(chain))) {
            X509Certificate issuer = stores.values().stream().flatMap(List::stream).map(e -> e.cert)
                    .filter(c -> isSignedBy(last(chain), c)).findFirst().orElse(null);
            if (issuer == null || chain.contains(issuer)) {
                break;
            }
            chain.add(issuer);
        }
        return chain;
    }

    private static void addTimeReasons(X509Certificate cert, List<String> reasons) {
        Date now = new Date();
        if (now.after(cert.getNotAfter())) {
            reasons.add("expired");
        }
        if (now.before(cert.getNotBefore())) {
            reasons.add("notYetValid");
        }
    }

    /** The subject's CN values and DNS names, in lower case. */
    private static List<String> names(X509Certificate cert) throws Exception {
        List<String> names = new ArrayList<>();
        for (RDN rdn : X500Name.getInstance(cert.getSubjectX500Principal().getEncoded()).getRDNs(BCStyle.CN)) {
            names.add(IETFUtils.valueToString(rdn.getFirst().getValue()).toLowerCase());
        }
        if (cert.getSubjectAlternativeNames() != null) {
            for (List<?> name : cert.getSubjectAlternativeNames()) {
                if (Integer.valueOf(2).equals(name.get(0))) {
                    names.add(name.get(1).toString().toLowerCase());
                }
            }
        }
        return names;
    }

    private void validate(List<X509Certificate> sent, String hostName, PropertyBag response) throws Exception {
        X509Certificate endEntity = sent.get(0);
        List<String> endReasons = new ArrayList<>();
        List<String> chainReasons = new ArrayList<>();
        addTimeReasons(endEntity, endReasons);
        int endError = endReasons.isEmpty() ? 0 : TRUST_NOT_TIME_VALID;
        boolean nameMismatch = hostName != null && !names(endEntity).contains(hostName.toLowerCase());
        if (nameMismatch) {
            endReasons.add("nameMismatch");
        }
        for (X509Certificate cert : sent.subList(1, sent.size())) {
            addTimeReasons(cert, chainReasons);
        }
        int chainError = endError | (chainReasons.isEmpty() ? 0 : TRUST_NOT_TIME_VALID);
        List<X509Certificate> chain = chain(sent.toArray(new X509Certificate[0]));
        if (!isSelfSigned(last(chain))) {
            chainReasons.add("partialChain");
            chainError |= TRUST_PARTIAL_CHAIN;
        } else if (!isHeld(last(chain))) {
            endReasons.add("noTrust");
            endError |= TRUST_UNTRUSTED_ROOT;
            chainError |= TRUST_UNTRUSTED_ROOT;
        }
        boolean selfSigned = isSelfSigned(endEntity);
        List<String> all = new ArrayList<>(endReasons);
        all.addAll(chainReasons);
        response.add("result", all.isEmpty() ? "OK" : String.join(", ", all));
        response.add("endEntityReasons", String.join(", ", endReasons));
        response.add("chainReasons", String.join(", ", chainReasons));
        response.addInt("endErrorCode", endError);
        response.addInt("endInfoCode", selfSigned ? TRUST_SELF_SIGNED : 0);
        response.addInt("chainErrorCode", chainError);
        response.addInt("chainInfoCode", selfSigned ? TRUST_SELF_SIGNED : 0);
        response.addInt("policyErrorCode", nameMismatch ? ERR_CN_NO_MATCH : 0);
        response.addBool("selfSigned", selfSigned);
    }
}
