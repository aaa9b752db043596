/*
 * Wraps another Secret whose id starts with "SS_App" or "SS_CredSet" and keeps its value as a set
 * of SharedEntry objects. read0 fetches the wrapped value and decodes UTF-16LE text into entries.
 * write0 merges the given bytes into the set, re-encodes the whole set and stores it through the
 * wrapped secret. Accessors fill the set lazily, calling read while initialized is false. addEntry
 * and removeEntry change only the local set until a write happens. Metadata, policy and existence
 * calls are passed straight to the wrapped secret.
 */
package com.novell.security.sso;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Set;

public class SharedSecret extends Secret {
    private static final String ENCODING = "UTF-16LE";
    public static final String CREDENTIAL_TYPE = "SS_CredSet";
    public static final String APPLICATION_TYPE = "SS_App";
    private String secretType;
    private transient Set sharedData;
    private Secret wrapSecret;

    public SharedSecret(Secret secret) {
        this(secret, true);
    }

    public SharedSecret(Secret secret, boolean fetchData) {
        wrapSecret = secret;
        // The type comes from the wrapped id's prefix alone. For example, "SS_App:mail" gives
        // APPLICATION_TYPE, and getName later strips the prefix plus one more character.
        id = wrapSecret.toString();
        if (id.startsWith(APPLICATION_TYPE)) {
            secretType = APPLICATION_TYPE;
        }
        else if (id.startsWith(CREDENTIAL_TYPE)) {
            secretType = CREDENTIAL_TYPE;
        }
        else {
            // Thrown before sharedData is created, so a non-shared secret never yields a
            // half-built object.
            throw new IllegalArgumentException("The specified secret is not a shared secret");
        }
        sharedData = new HashSet();
        // Read failures are swallowed here. After a server error code, initialized stays true and
        // later accessors do not retry. After a failure with a root cause, initialized is false
        // and the next accessor reads again.
        if (fetchData) {
            try {
                read();
                // if value exists on server then we will populate value on initialization
            }
            catch (SSException e) {}
        }
    }

    public SharedSecret(SecretStore secretStore, String secretType, String secretName) {
        this(secretStore, secretType, secretName, true);
    }

    public SharedSecret(SecretStore secretStore, String secretType, String secretName, boolean fetchValue) {
        if (secretStore == null) {
            throw new IllegalArgumentException("The secretStore may not be null");
        }
        else if (secretType == null || secretType.length() == 0) {
            throw new IllegalArgumentException("The secretType may neither be null nor empty");
        }
        else if (secretName == null || secretName.length() == 0) {
            throw new IllegalArgumentException("The name may neither be null nor empty");
        }
        this.secretType = secretType;
        // The name is escaped before joining, and getName reverses it with unescapeString. The id
        // is type, then ':', then the escaped name, so the capacity is one more than the two
        // lengths.
        secretName = SharedEntry.escapeString(secretName);
        StringBuffer buffer = new StringBuffer(secretType.length() + secretName.length() + 1);
        buffer.append(secretType);
        buffer.append(':');
        buffer.append(secretName);
        id = buffer.toString();
        wrapSecret = secretStore.getSecret(id);
        sharedData = new HashSet();
        if (fetchValue) {
            try {
                read();
            }
            catch (SSException e) {}
        }
    }

    public boolean getAutoCreateIDPolicy() {
        return wrapSecret.getAutoCreateIDPolicy();
    }

    public Date getCreateTime() throws SSException {
        return wrapSecret.getCreateTime();
    }
    
    public Set getCredSetEntries() throws SSException {
        if (! initialized)
            read();
        // Entries are copied into a fresh set before wrapping, so the result is a snapshot of the
        // credential-set entries that neither the caller nor later changes to sharedData affect.
        HashSet credSets = new HashSet(sharedData.size());
        for (Iterator iterator = sharedData.iterator(); iterator.hasNext();) {
            SharedEntry entry = (SharedEntry)iterator.next();
            if (entry.isCredSet())
                credSets.add(entry);
        }
        return Collections.unmodifiableSet(credSets);
    }

    public boolean getEnhancedProtectedPolicy() {
        return wrapSecret.getEnhancedProtectedPolicy();
    }

    public Collection getEntries() throws SSException {
        if (! initialized)
            read();
        // This is a read-only view of the live set, so entries added or removed later show through
        // it.
        return Collections.unmodifiableCollection(sharedData);
    }

    public SharedEntry getEntry(String key) throws SSException {
        if (initialized == false)
            read();
        // The probe carries only the key and an empty value. It can match only if SharedEntry
        // equality ignores the value. The loop then returns the stored instance, with its real
        // value, instead of the probe.
        SharedEntry entry = new SharedEntry(key, "");
        if (sharedData.contains(entry)) {
            for (Iterator iterator = sharedData.iterator(); iterator.hasNext();) {
                SharedEntry retrievedEntry = (SharedEntry)iterator.next();
                if (entry.equals(retrievedEntry))
                    return retrievedEntry;
            }
        }
        return null;
    }

    public Date getModifyTime() throws SSException {
        return wrapSecret.getModifyTime();
    }

    public String getName() {
        // Example: with type "SS_App" and id "SS_App:mail", the substring starts at index 7 and
        // gives "mail" before unescaping.
        return SharedEntry.unescapeString(id.substring(secretType.length() + 1, id.length())); 
    }

    public String getSecretType() {
        return secretType;
    }

    /**
     * This uses the same prefix test as the constructor, so a secret passing it will not make the
     * wrapping constructor throw.
     */
    public static boolean isSharedSecret(Secret secret) {
        String ID = secret.toString();
        return (ID.startsWith(APPLICATION_TYPE) || ID.startsWith(CREDENTIAL_TYPE));
    }

    public void setAutoCreateIDPolicy(boolean autoCreate) {
        wrapSecret.setAutoCreateIDPolicy(autoCreate);
    }

    public void setEnhancedProtectedPolicy(boolean enhancedProtection) {
        wrapSecret.setEnhancedProtectedPolicy(enhancedProtection);
    }

    public void setEnhancedProtectionPassword(char[] password) {
        wrapSecret.setEnhancedProtectionPassword(password);
    }

    public int getStatus() throws SSException {
        return wrapSecret.getStatus();
    }

    public void setValue() throws SSException {
        // With null, populateSecretFromData skips merging and the current set alone is written.
        setValue((byte[])null);
    }

    protected void create0(int flags) throws SSException {
        wrapSecret.create(flags);
    }

    protected void read0(int flags) throws SSException {
        // Set before the fetch, so it stays true when wrapSecret.read throws a server error code
        // (such as no such secret), and lazy callers then do not read again. A failure underneath,
        // or data that does not parse, leaves it false, so the next use reads again.
        initialized = true;
        try {
            wrapSecret.read(flags);
        }
        catch (SSException e) {
            initialized = ! e.hasRoot();
            throw e;
        }
        byte[] retrievedData = wrapSecret.getValue();
        try {
            // Passing true replaces the local set with the server's entries. Since initialized is
            // already true, the addEntry calls during parsing do not start another read.
            populateDataFromSecret(retrievedData, true);
        }
        catch (IOException e) {
            initialized = false;
            // Parse errors arrive here as IOException, so malformed content and stream failures
            // both leave initialized false.
            throw new SSException(e, "Either the secret may not be a shared secret or an IOException occurred");
        }
    }

    protected void delete0(int flags) throws SSException {
        wrapSecret.delete(flags);
    }

    protected void write0(byte[] value, int flags) throws SSException {
        try {
            // The bytes passed in are parsed into the set first (clear is false), so the stored
            // value is their entries together with the local ones.
            byte[] newValue = populateSecretFromData(value);
            wrapSecret.setValue(newValue, flags);
        }
        catch (IOException e) {
            throw new SSException(e);
        }
    }

    /**
     * A server error code on the read, such as no such secret yet, is ignored; a failure
     * underneath is thrown. HashSet.add keeps an existing equal entry, so this does not replace an
     * entry's value.
     */
    public void addEntry(SharedEntry entry) {
        if (initialized == false) {
            try {
                read();
            }
            catch (SSException e) {
                if (e.hasRoot())
                    throw e;
            }
        }
        sharedData.add(entry);
    }

    public boolean equals(Object object) {
        // The argument is compared with the wrapped secret, not with this object.
        return wrapSecret.equals(object);
    }

    public boolean exists() throws SSException {
        return wrapSecret.exists();
    }

    public void removeEntry(SharedEntry entry) {
        if (initialized == false) {
            try {
                read();
            }
            catch (SSException e) {
                if (e.hasRoot())
                    throw e;
            }
        }
        sharedData.remove(entry);
    }

    public void unsetEnhancedProtectionPassword() {
        wrapSecret.unsetEnhancedProtectionPassword();
    }

    public void update(Secret secret, int flags) throws SSException {
        wrapSecret.update(secret, flags);
    }

    // Entries are separated by '\n'; a NUL character terminates the data.
    private void populateDataFromSecret(byte[] data, boolean clear) throws IOException {
        if (clear) {
            sharedData.clear();
        }
        // Example: text "X\nY\0Z" yields entries X and Y, and Z after the NUL is ignored. Trailing
        // text that ends the stream without '\n' or NUL is never added, and empty data adds
        // nothing.
        ByteArrayInputStream bis = new ByteArrayInputStream(data);
        InputStreamReader reader = new InputStreamReader(bis, ENCODING);
        StringBuffer buffer = new StringBuffer(32);
        int i = reader.read();
        try {
            while (i != -1) {
                if (i == 0) {
                    addEntry(SharedEntry.parseEntry(buffer.toString()));
                    break;
                }
                else if (i == '\n') {
                    addEntry(SharedEntry.parseEntry(buffer.toString()));
                    buffer.setLength(0);
                }
                else {
                    buffer.append((char)i);
                }
                i = reader.read();
            }
        }
        catch (IllegalArgumentException e) {
            // Rewrapped so callers see one checked exception type, and read0 turns it into an
            // SSException.
            throw new IOException(e.getMessage());
        }
    }

    private byte[] populateSecretFromData(byte[] existingData) throws IOException {
        if ((existingData != null) && (existingData.length > 0)) {
            populateDataFromSecret(existingData, false);
        }
        // The capacity is only an estimate of 32 bytes per entry, and the stream grows as needed.
        ByteArrayOutputStream bos = new ByteArrayOutputStream(sharedData.size() * 32);
        OutputStreamWriter writer = new OutputStreamWriter(bos, ENCODING);
        boolean first = true;
        // Entries are written in HashSet iteration order, so the stored order is not fixed.
        for (Iterator iterator = sharedData.iterator(); iterator.hasNext();) {
            if (first)
                first = false;
            else
                writer.write('\n');
            writer.write(iterator.next().toString());
        }
        // The NUL terminator is added only for a non-empty set, so an empty set encodes to zero
        // bytes. Closing the writer flushes the encoded characters into bos before the bytes are
        // taken.
        if (sharedData.size() > 0)
            writer.write('\0');
        writer.close();
        return bos.toByteArray();
    }
}
