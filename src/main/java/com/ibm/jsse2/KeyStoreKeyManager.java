/*
 * Builds an immutable table from a KeyStore and answers X509ExtendedKeyManager queries from it.
 * The constructor keeps only the aliases whose key is a PrivateKey and whose chain begins with an
 * X509Certificate. Client and server alias queries both go through findAliases. It matches an
 * entry when the public-key algorithm of the chain's first certificate equals the requested key
 * type and, if issuers are given, when one of them issued some certificate in the chain.
 * chooseServerAlias caches results per key type when no issuers are given. The SSLEngine variants
 * delegate with a null socket, which is never read.
 */
package com.ibm.jsse2;

import java.net.Socket;
import java.security.Key;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.Principal;
import java.security.PrivateKey;
import java.security.UnrecoverableKeyException;
import java.security.cert.Certificate;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.net.ssl.SSLEngine;
import javax.net.ssl.X509ExtendedKeyManager;
import javax.security.auth.x500.X500Principal;

final class KeyStoreKeyManager extends X509ExtendedKeyManager {
    /**
     * Maps each alias to its KeyEntry. It is written only in the constructor, so after
     * construction it is only read and needs no locking.
     */
    private Map entries = new HashMap();
    /**
     * Maps a key type to the alias array found with no issuer filter. It is wrapped in a
     * synchronized map so concurrent get and put calls from chooseServerAlias leave it consistent.
     * It is never cleared, which is consistent with entries never changing after construction.
     */
    private Map serverAliasCache = Collections.synchronizedMap(new HashMap());
    private final static Debug debug = Debug.getInstance(decode(toChars("")));
    /**
     * A shared zero-length array. It serves as the cached marker for "no match" and as the type
     * argument to toArray in findAliases.
     */
    private final static String emptyAliases[] = new String[0];
    /**
     * Debug text. Index 3 is the flag name passed to Debug.isOn; the other indexes are printed
     * around aliases, certificates and matches.
     */
    private final static String lookupStrings[] = { decode(toChars("")), decode(toChars("")), decode(toChars("")), decode(toChars("")), decode(toChars("")), decode(toChars("")) };

    private static class KeyEntry {
        PrivateKey privateKey;
        X509Certificate[] certificateChain;
        private Set issuers;

        KeyEntry(final PrivateKey key, final X509Certificate[] chain) {
            this.privateKey = key;
            this.certificateChain = chain;
        }

        /**
         * Builds the issuer set lazily on the first call, under the lock, so concurrent callers
         * see a single complete set. For example, a chain of leaf (issued by CA1) and CA1 (issued
         * by Root) yields {CA1, Root}.
         */
        synchronized Set getIssuers() {
            if (this.issuers == null) {
                this.issuers = new HashSet();
                for (int i = 0; i < this.certificateChain.length; i++) {
                    this.issuers.add(this.certificateChain[i].getIssuerX500Principal());
                }
            }
            return this.issuers;
        }
    }

    KeyStoreKeyManager(final KeyStore ks, final char[] password) throws KeyStoreException, NoSuchAlgorithmException, UnrecoverableKeyException {
        // A null KeyStore leaves the table empty, and every lookup then returns null.
        if (ks != null) {
            final Enumeration aliases = ks.aliases();
            while (aliases.hasMoreElements()) {
                final String alias = (String) aliases.nextElement();
                if (!ks.isKeyEntry(alias)) {
                    continue;
                }
                // Every alias is read with the same password. An UnrecoverableKeyException here
                // escapes and aborts construction of the whole manager.
                final Key key = ks.getKey(alias, password);
                // Skips key entries that do not hold a private key, such as secret keys.
                if (key instanceof PrivateKey == false) {
                    continue;
                }
                final Certificate[] certs = ks.getCertificateChain(alias);
                // Only the first certificate's type is checked. It decides whether the chain can
                // be used for key-type matching in findAliases.
                if (certs == null || certs.length == 0 || certs[0] instanceof X509Certificate == false) {
                    continue;
                }
                final X509Certificate[] x509Certs;
                // Reuses the array when its runtime type already allows a cast. Otherwise it
                // copies the chain into a new X509Certificate array.
                if (certs instanceof X509Certificate[]) {
                    x509Certs = (X509Certificate[]) certs;
                } else {
                    x509Certs = new X509Certificate[certs.length];
                    System.arraycopy(certs, 0, x509Certs, 0, certs.length);
                }
                final KeyEntry entry = new KeyEntry((PrivateKey) key, x509Certs);
                this.entries.put(alias, entry);
                // Debug output runs only when a Debug instance exists and the flag in
                // lookupStrings[3] is on. Each certificate is printed with its position in the
                // chain.
                if (KeyStoreKeyManager.debug != null && Debug.isOn(KeyStoreKeyManager.lookupStrings[3])) {
                    System.out.println(KeyStoreKeyManager.lookupStrings[2]);
                    System.out.println(KeyStoreKeyManager.lookupStrings[1] + alias);
                    for (int i = 0; i < x509Certs.length; i++) {
                        System.out.println(KeyStoreKeyManager.lookupStrings[0] + i + KeyStoreKeyManager.lookupStrings[4] + x509Certs[i]);
                    }
                    System.out.println(KeyStoreKeyManager.lookupStrings[2]);
                }
            }
        }
    }

    /**
     * Returns a copy of the stored array, so a caller that replaces its elements does not change
     * the chain held in entries. A null or unknown alias gives null.
     */
    @Override
    public X509Certificate[] getCertificateChain(final String alias) {
        if (alias == null) {
            return null;
        }
        final KeyEntry entry = (KeyEntry) this.entries.get(alias);
        if (entry == null) {
            return null;
        }
        return entry.certificateChain.clone();
    }

    /**
     * Returns the stored key itself; a null or unknown alias gives null.
     */
    @Override
    public PrivateKey getPrivateKey(final String alias) {
        if (alias == null) {
            return null;
        }
        final KeyEntry entry = (KeyEntry) this.entries.get(alias);
        if (entry == null) {
            return null;
        }
        return entry.privateKey;
    }

    /**
     * Tries the key types in the given order and returns the first alias of the first type that
     * has any match. Because entries is a HashMap, which alias comes first among several for one
     * type does not follow KeyStore order.
     */
    @Override
    public String chooseClientAlias(final String[] keyTypes, final Principal[] issuers, final Socket socket) {
        if (keyTypes == null) {
            return null;
        }
        for (int i = 0; i < keyTypes.length; i++) {
            final String[] aliases = this.getClientAliases(keyTypes[i], issuers);
            if (aliases != null && aliases.length > 0) {
                return aliases[0];
            }
        }
        return null;
    }

    @Override
    public String chooseEngineClientAlias(final String[] keyType, final Principal[] issuers, final SSLEngine engine) {
        return this.chooseClientAlias(keyType, issuers, null);
    }

    @Override
    public String chooseServerAlias(final String keyType, final Principal[] issuers, final Socket socket) {
        if (keyType == null) {
            return null;
        }
        String[] aliases;
        // A non-empty issuer list always gets a fresh lookup, since the cache is keyed by key type
        // only.
        if (issuers != null && issuers.length != 0) {
            aliases = this.getServerAliases(keyType, issuers);
        } else {
            // Null and empty issuer lists share one cache slot, because findAliases treats both as
            // "no issuer filter".
            aliases = (String[]) this.serverAliasCache.get(keyType);
            if (aliases == null) {
                aliases = this.getServerAliases(keyType, issuers);
                if (aliases == null) {
                    // Storing the empty marker caches misses too, so a key type with no match is
                    // not searched again.
                    aliases = KeyStoreKeyManager.emptyAliases;
                }
                this.serverAliasCache.put(keyType, aliases);
            }
        }
        if (aliases != null && aliases.length > 0) {
            return aliases[0];
        }
        return null;
    }

    @Override
    public String chooseEngineServerAlias(final String keyType, final Principal[] issuers, final SSLEngine engine) {
        return this.chooseServerAlias(keyType, issuers, null);
    }

    @Override
    public String[] getClientAliases(final String keyType, final Principal[] issuers) {
        return this.findAliases(keyType, issuers);
    }

    @Override
    public String[] getServerAliases(final String keyType, final Principal[] issuers) {
        return this.findAliases(keyType, issuers);
    }

    /**
     * Returns null, not an empty array, when nothing matches, because r.length == 0 maps to null.
     */
    private String[] findAliases(final String keyType, final Principal[] requested) {
        if (keyType == null) {
            return null;
        }
        // A null issuer list becomes a zero-length one, which makes the issuer check below accept
        // every entry of the right key type.
        final Principal[] principals = (requested == null) ? new X500Principal[0] : requested;
        X500Principal[] issuers;
        // An array whose runtime type is already X500Principal[] is used directly. Any other
        // Principal array goes through toX500Principals.
        if (principals instanceof X500Principal[]) {
            issuers = (X500Principal[]) principals;
        } else {
            issuers = toX500Principals(principals);
        }
        final List aliases = new ArrayList();
        for (final Map.Entry entry : (Set<Map.Entry>) this.entries.entrySet()) {
            final String alias = (String) entry.getKey();
            final KeyEntry keyEntry = (KeyEntry) entry.getValue();
            // The comparison is exact and case-sensitive against the first certificate's
            // public-key algorithm; for example, "RSA" matches only an RSA key.
            if (!keyType.equals(keyEntry.certificateChain[0].getPublicKey().getAlgorithm())) {
                continue;
            }
            if (issuers.length == 0) {
                aliases.add(alias);
                if (KeyStoreKeyManager.debug != null && Debug.isOn(KeyStoreKeyManager.lookupStrings[3])) {
                    System.out.println(KeyStoreKeyManager.lookupStrings[5] + alias);
                }
            } else {
                final Set certIssuers = keyEntry.getIssuers();
                for (int j = 0; j < issuers.length; j++) {
                    if (certIssuers.contains(issuers[j])) {
                        aliases.add(alias);
                        if (KeyStoreKeyManager.debug != null && Debug.isOn(KeyStoreKeyManager.lookupStrings[3])) {
                            System.out.println(KeyStoreKeyManager.lookupStrings[5] + alias);
                        }
                        // The break adds each alias at most once, even when several requested
                        // issuers appear in its chain.
                        break;
                    }
                }
            }
        }
        // toArray allocates a new array whenever the list is non-empty. The shared emptyAliases
        // array comes back only for an empty list, and that case returns null below.
        final String[] r = (String[]) aliases.toArray(KeyStoreKeyManager.emptyAliases);
        return (r.length == 0) ? null : r;
    }

    private static X500Principal[] toX500Principals(final Principal[] principals) {
        final List list = new ArrayList(principals.length);
        for (int i = 0; i < principals.length; i++) {
            final Principal principal = principals[i];
            if (principal instanceof X500Principal) {
                list.add(principal);
            } else {
                // A principal whose name X500Principal cannot parse is dropped, so the result can
                // be shorter than the input.
                try {
                    list.add(new X500Principal(principal.getName()));
                } catch (IllegalArgumentException ex) {}
            }
        }
        return (X500Principal[]) list.toArray(new X500Principal[list.size()]);
    }

    // Single-character constants carry an extra mask on their only character.
    private static char[] toChars(final String s) {
        final char[] chars = s.toCharArray();
        if (chars.length == 1) {
            // Together with key 120 at index 0 in decode, a one-character constant ends up XORed
            // with 0x14.
            chars[0] ^= 0x6c;
        }
        return chars;
    }

    // Removes the cyclic XOR mask from an embedded string constant.
    private static String decode(final char[] chars) {
        for (int i = 0; i < chars.length; i++) {
            final int key;
            switch (i % 5) {
                case 0:
                    key = 120;
                    break;
                case 1:
                    key = 75;
                    break;
                case 2:
                    key = 116;
                    break;
                case 3:
                    key = 59;
                    break;
                default:
                    key = 108;
                    break;
            }
            chars[i] ^= key;
        }
        return new String(chars).intern();
    }
}
