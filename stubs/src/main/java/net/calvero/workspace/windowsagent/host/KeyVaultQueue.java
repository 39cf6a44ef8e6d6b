package net.calvero.workspace.windowsagent.host;

import java.nio.ByteBuffer;
import java.security.GeneralSecurityException;
import java.security.KeyFactory;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.SecureRandom;
import java.security.spec.PKCS8EncodedKeySpec;
import java.security.spec.X509EncodedKeySpec;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import javax.crypto.Cipher;
import javax.crypto.KeyGenerator;
import javax.crypto.Mac;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.GCMParameterSpec;
import javax.crypto.spec.OAEPParameterSpec;
import javax.crypto.spec.PBEKeySpec;
import javax.crypto.spec.SecretKeySpec;

import net.calvero.workspace.windowsagent.orchestrator.PropertyBag;
import net.calvero.workspace.windowsagent.orchestrator.binaryResp;

/**
 * STAND-IN for the agent's Key Vault, the native service behind the queue KeyVault, which these
 * machines lack. It keeps its keys and data in memory and does the work with the JDK's crypto:
 * AES keys (AES/GCM, so a wrong key or altered ciphertext fails), RSA key pairs (RSA/OAEP),
 * PBKDF2 and SecureRandom. Every name keeps its generations, numbered from 1; generation 0 in a
 * request means the latest. Enciphered output carries its 12-byte IV in front unless the request
 * sends a transform with an IV; a transform's salt is bound in as additional authenticated data.
 * The certificate requests go to {@link CertificateStore}.
 */
public class KeyVaultQueue implements Framework.NativeQueue {
    private static final int ERR_CERT_SERVICE_UNAVAILABLE = 0x80090020;
    private static final int IV_LENGTH = 12;

    /** One generation of a key or data item. */
    private static class Item {
        final String kind;
        final int length;
        byte[] material;
        int gen;
        byte[] publicKey;
        String encipherName;
        int encipherGen;
        PropertyBag transform;
        final PropertyBag info = new PropertyBag();

        Item(String kind, int length, byte[] material) {
            this.kind = kind;
            this.length = length;
            this.material = material;
        }
    }

    private final Map<String, List<Item>> items = new TreeMap<>();
    private final Map<String, Integer> lastGen = new HashMap<>();
    private final Map<String, SecureRandom> randoms = new HashMap<>();
    private final SecureRandom random = new SecureRandom();
    private final CertificateStore certificates = new CertificateStore(this);
    private boolean ready = false;

    static GeneralSecurityException fail(String text) {
        return new GeneralSecurityException(text);
    }

    @Override
    public synchronized boolean handle(String hint, PropertyBag body, PropertyBag response, ByteBuffer binaryIn,
            binaryResp binaryOut) {
        try {
            if (!ready && !hint.equals("init")) {
                if (CertificateStore.REQUESTS.contains(hint)) {
                    response.addInt("ErrorCode", ERR_CERT_SERVICE_UNAVAILABLE);
                }
                throw fail("The key vault is not initialised");
            }
            byte[] in = null;
            if (binaryIn != null) {
                in = new byte[binaryIn.remaining()];
                binaryIn.duplicate().get(in);
            }
            byte[] out = request(hint, body, response, in);
            if (out != null && binaryOut != null) {
                binaryOut.bin = ByteBuffer.wrap(out);
            }
            return true;
        } catch (Exception e) {
            response.setError(e.getMessage() != null ? e.getMessage() : e.toString());
            return false;
        }
    }

    private byte[] request(String hint, PropertyBag body, PropertyBag response, byte[] in) throws Exception {
        String name = body.get("name", null);
        int gen = body.getInt("gen", 0);
        PropertyBag transform = body.getBag("transform");
        switch (hint) {
        case "init":
            if (body.getBool("rekey", false)) {
                // Rekeying gives each master key a new generation.
                for (String master : List.copyOf(items.keySet())) {
                    if (items.get(master).get(0).kind.equals("master")) {
                        added(new PropertyBag(), master, aesKey("master", 256), null);
                    }
                }
            }
            ready = true;
            return null;
        case "finish":
            ready = false;
            return null;
        case "addMaster":
            return added(response, name, aesKey("master", 256), null);
        case "addContext":
            return added(response, name, aesKey("context", body.getInt("length", 256)), null);
        case "addKey":
            return added(response, name, aesKey("key", body.getInt("length", 256)), body);
        case "addKeyPair": {
            KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
            generator.initialize(body.getInt("length", 2048), random);
            KeyPair pair = generator.generateKeyPair();
            Item item = new Item("keypair", body.getInt("length", 2048), pair.getPrivate().getEncoded());
            item.publicKey = pair.getPublic().getEncoded();
            return added(response, name, item, body);
        }
        case "deriveKey": {
            Item from = find(body.get("deriveFromKey", null), 0);
            String context = body.get("context", "");
            Mac mac = Mac.getInstance("HmacSHA256");
            mac.init(new SecretKeySpec(secret(from), "HmacSHA256"));
            int length = Math.min(from.length, 256);
            Item item = new Item("derived", length, Arrays.copyOf(mac.doFinal(context.getBytes("UTF-8")), length / 8));
            item.info.add("context", context);
            item.info.add("deriveFromKey", body.get("deriveFromKey", null));
            return added(response, name, item, null);
        }
        case "latest":
            response.addInt("gen", find(name, 0).gen);
            return null;
        case "exist":
            find(name, gen);
            return null;
        case "info": {
            Item item = find(name, gen);
            response.add("name", name);
            response.addInt("gen", item.gen);
            response.add("type", item.kind);
            response.addInt("keyLength", item.length);
            if (item.encipherName != null) {
                response.add("encipherName", item.encipherName);
                response.addInt("encipherGen", item.encipherGen);
            }
            response.getElements().addAll(item.info.getElements());
            return null;
        }
        case "list": {
            List<String> names = new ArrayList<>();
            items.forEach((itemName, gens) -> {
                boolean inContext = gens.stream().anyMatch(i -> name != null && name.equals(i.info.get("context", null)));
                if (name == null || itemName.startsWith(name) || inContext) {
                    names.add(itemName);
                }
            });
            response.add("names", String.join(", ", names));
            response.addInt("count", names.size());
            return null;
        }
        case "remove": {
            Item newest = find(name, 0);
            if (body.getBool("checkDependents", false)) {
                for (List<Item> gens : items.values()) {
                    for (Item item : gens) {
                        if (name.equals(item.encipherName) && item.encipherGen == newest.gen) {
                            throw fail("Generation " + newest.gen + " of " + name + " has dependents");
                        }
                    }
                }
            }
            List<Item> gens = items.get(name);
            gens.remove(newest);
            if (gens.isEmpty()) {
                items.remove(name);
            }
            response.addInt("count", 1);
            return null;
        }
        case "clear": {
            int count = certificates.clear();
            for (List<Item> gens : items.values()) {
                count += gens.size();
            }
            items.clear();
            response.addInt("count", count);
            return null;
        }
        case "putData": {
            Item item = new Item("data", 0, input(in));
            item.transform = transform;
            return added(response, name, item, body);
        }
        case "getData": {
            Item item = find(name, gen);
            return body.getBool("decipher", false) ? secret(item) : item.material;
        }
        case "encipher":
            return encipher(find(name, 0), transform, input(in));
        case "decipher":
            return decipher(find(name, gen), transform, input(in));
        case "encipherWithDerivedKey": {
            byte[] salt = new byte[body.getInt("saltLength", 16)];
            random.nextBytes(salt);
            response.addBinary("salt", salt);
            return aes(Cipher.ENCRYPT_MODE, derivedKey(body, salt), transform, input(in));
        }
        case "decipherWithDerivedKey": {
            byte[] salt = body.getBinaryByteArray("salt");
            if (salt == null) {
                throw fail("No salt");
            }
            return aes(Cipher.DECRYPT_MODE, derivedKey(body, salt), transform, input(in));
        }
        case "getRandom": {
            byte[] bytes = new byte[in != null ? in.length : body.getInt("length", 0)];
            random(body.get("algorithm", null)).nextBytes(bytes);
            return bytes;
        }
        case "setRandomSeed":
            random(body.get("algorithm", null)).setSeed(input(in));
            return null;
        default:
            return certificates.request(hint, body, response, in);
        }
    }

    private static byte[] input(byte[] in) throws GeneralSecurityException {
        if (in == null) {
            throw fail("No binary input");
        }
        return in;
    }

    private Item aesKey(String kind, int length) throws GeneralSecurityException {
        KeyGenerator generator = KeyGenerator.getInstance("AES");
        generator.init(length, random);
        return new Item(kind, length, generator.generateKey().getEncoded());
    }

    /**
     * Files the item as the next generation of name, enciphered under the request's
     * encipherName when it names one, and answers the generation.
     */
    private byte[] added(PropertyBag response, String name, Item item, PropertyBag body) throws Exception {
        if (name == null) {
            throw fail("No name");
        }
        String under = body == null ? null : body.get("encipherName", null);
        if (under != null) {
            Item key = find(under, 0);
            item.material = encipher(key, item.transform, item.material);
            item.encipherName = under;
            item.encipherGen = key.gen;
        }
        if (body != null && body.get("persist", null) != null) {
            item.info.add("persist", body.get("persist", null));
        }
        item.gen = lastGen.merge(name, 1, Integer::sum);
        items.computeIfAbsent(name, n -> new ArrayList<>()).add(item);
        response.addInt("gen", item.gen);
        return null;
    }

    private Item find(String name, int gen) throws GeneralSecurityException {
        List<Item> gens = items.get(name);
        if (gens == null) {
            throw fail("No key or data named " + name);
        }
        for (Item item : gens) {
            if (item.gen == gen || gen == 0 && item == gens.get(gens.size() - 1)) {
                return item;
            }
        }
        throw fail("No generation " + gen + " of " + name);
    }

    /** The bytes of a key or data item, deciphered under the key it is enciphered under. */
    private byte[] secret(Item item) throws GeneralSecurityException {
        if (item.encipherName == null) {
            return item.material;
        }
        return decipher(find(item.encipherName, item.encipherGen), item.transform, item.material);
    }

    /** The bytes of a key by name and generation (0 = latest), for the certificate requests. */
    byte[] secret(String name, int gen) throws GeneralSecurityException {
        return secret(find(name, gen));
    }

    private byte[] encipher(Item key, PropertyBag transform, byte[] data) throws GeneralSecurityException {
        if (key.publicKey != null) {
            return rsa(Cipher.ENCRYPT_MODE, key, data);
        }
        return aes(Cipher.ENCRYPT_MODE, secret(key), transform, data);
    }

    private byte[] decipher(Item key, PropertyBag transform, byte[] data) throws GeneralSecurityException {
        if (key.publicKey != null) {
            return rsa(Cipher.DECRYPT_MODE, key, data);
        }
        return aes(Cipher.DECRYPT_MODE, secret(key), transform, data);
    }

    private byte[] rsa(int mode, Item key, byte[] data) throws GeneralSecurityException {
        KeyFactory factory = KeyFactory.getInstance("RSA");
        Cipher cipher = Cipher.getInstance("RSA/ECB/OAEPPadding");
        cipher.init(mode, mode == Cipher.ENCRYPT_MODE ? factory.generatePublic(new X509EncodedKeySpec(key.publicKey))
                : factory.generatePrivate(new PKCS8EncodedKeySpec(secret(key))), OAEPParameterSpec.DEFAULT);
        return cipher.doFinal(data);
    }

    private byte[] aes(int mode, byte[] key, PropertyBag transform, byte[] data) throws GeneralSecurityException {
        byte[] iv = transform == null ? null : transform.getBinaryByteArray("iv");
        byte[] salt = transform == null ? null : transform.getBinaryByteArray("salt");
        boolean ivInFront = iv == null;
        if (ivInFront && mode == Cipher.ENCRYPT_MODE) {
            iv = new byte[IV_LENGTH];
            random.nextBytes(iv);
        } else if (ivInFront) {
            if (data.length < IV_LENGTH) {
                throw fail("Ciphertext too short");
            }
            iv = Arrays.copyOf(data, IV_LENGTH);
            data = Arrays.copyOfRange(data, IV_LENGTH, data.length);
        }
        Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
        cipher.init(mode, new SecretKeySpec(key, "AES"), new GCMParameterSpec(128, iv));
        if (salt != null) {
            cipher.updateAAD(salt);
        }
        byte[] out = cipher.doFinal(data);
        if (!ivInFront || mode == Cipher.DECRYPT_MODE) {
            return out;
        }
        byte[] withIv = Arrays.copyOf(iv, IV_LENGTH + out.length);
        System.arraycopy(out, 0, withIv, IV_LENGTH, out.length);
        return withIv;
    }

    /**
     * A 256-bit PBKDF2 key, with the request's digest and iterations, from the named key (as
     * Base64 text) and the salt.
     */
    private byte[] derivedKey(PropertyBag body, byte[] salt) throws GeneralSecurityException {
        char[] password = Base64.getEncoder().encodeToString(secret(find(body.get("name", null), 0))).toCharArray();
        return SecretKeyFactory.getInstance("PBKDF2WithHmac" + body.get("hashAlgorithm", "SHA256"))
                .generateSecret(new PBEKeySpec(password, salt, body.getInt("iterations", 1000), 256)).getEncoded();
    }

    /** The generator of the named algorithm, the vault's own when none is named. */
    private SecureRandom random(String algorithm) throws GeneralSecurityException {
        if (algorithm == null) {
            return random;
        }
        SecureRandom generator = randoms.get(algorithm);
        if (generator == null) {
            generator = SecureRandom.getInstance(algorithm);
            randoms.put(algorithm, generator);
        }
        return generator;
    }
}
