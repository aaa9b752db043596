package com.novell.security.sso;

import java.io.Serializable;
import java.util.Date;

/**
 * A secret held in a secret store under its ID. Implementations do the work in create0, read0,
 * delete0 and write0; the value and times are read from the store on first use.
 * @see SecretStore#getSecret(String)
 */
public abstract class Secret implements Serializable {
    static final long serialVersionUID = -3129373781823359284L;

    protected String id;
    /** The enhanced-protection password; bits 1 and 0x20 of ssFlags are set while one is held. */
    protected StringBuffer erPassword;
    /** Flags sent with each operation that is called without flags. */
    protected int ssFlags;
    protected boolean isChanged;
    protected boolean exists;
    protected boolean initialized;
    protected int status;
    /** Times in milliseconds. */
    protected long crtTime;
    protected long accTime;
    protected long modTime;
    /** An error that let the read complete; getValue throws it. */
    protected SSException getValueException;
    protected byte[] secret = new byte[0];
    private boolean autoCreate = true;

    public void create() throws SSException {
        create(ssFlags);
    }

    public void create(int flags) throws SSException {
        create0(flags);
        exists = true;
    }

    public void read() throws SSException {
        read(ssFlags);
    }

    public void read(int flags) throws SSException {
        getValueException = null;
        read0(flags);
    }

    public void delete() throws SSException {
        delete(ssFlags);
    }

    public void delete(int flags) throws SSException {
        delete0(flags);
    }

    public void setValue(byte[] value) throws SSException {
        setValue(value, ssFlags);
    }

    /**
     * Writes the value, creating the ID first when the auto-create policy is on and the secret does
     * not exist yet. The value and times are read again on next use.
     */
    public void setValue(byte[] value, int flags) throws SSException {
        if (autoCreate && !exists())
            create(flags);
        write0(value, flags);
        initialized = false;
    }

    /**
     * Returns a copy of the value, or throws the error that the last read kept.
     */
    public byte[] getValue() throws SSException {
        if (! initialized)
            read();
        if (getValueException != null)
            throw getValueException;
        byte[] copy = new byte[secret.length];
        System.arraycopy(secret, 0, copy, 0, secret.length);
        return copy;
    }

    /**
     * A server error code on the first read leaves the answer false; a failure with a root is thrown.
     */
    public boolean exists() throws SSException {
        if (! initialized) {
            try {
                read();
            }
            catch (SSException e) {
                if (e.hasRoot())
                    throw e;
            }
        }
        return exists;
    }

    public Date getCreateTime() throws SSException {
        if (! initialized)
            read();
        return new Date(crtTime);
    }

    public Date getModifyTime() throws SSException {
        if (! initialized)
            read();
        return new Date(modTime);
    }

    public int getStatus() throws SSException {
        if (! initialized)
            read();
        return status;
    }

    public boolean getAutoCreateIDPolicy() {
        return autoCreate;
    }

    public void setAutoCreateIDPolicy(boolean autoCreate) {
        this.autoCreate = autoCreate;
    }

    public boolean getEnhancedProtectedPolicy() {
        return (ssFlags & 1) != 0;
    }

    public void setEnhancedProtectedPolicy(boolean enhancedProtection) {
        if (enhancedProtection)
            ssFlags = ssFlags | 1;
        else
            ssFlags = ssFlags & ~1;
    }

    public void setEnhancedProtectionPassword(char[] password) {
        SecretStore.clearBuffer(erPassword);
        erPassword.append(password);
        ssFlags = ssFlags | 1;
        ssFlags = ssFlags | 0x20;
    }

    public void unsetEnhancedProtectionPassword() {
        SecretStore.clearBuffer(erPassword);
        ssFlags = ssFlags & ~(1 | 0x20);
    }

    /**
     * Gives this secret the value of the other one.
     */
    public void update(Secret secret) throws SSException {
        update(secret, ssFlags);
    }

    public void update(Secret secret, int flags) throws SSException {
        setValue(secret.getValue(), flags);
    }

    /**
     * Copies the newer value, by modify time, onto the older secret.
     * @return whether a value was copied.
     */
    public boolean sync(Secret secret) throws SSException {
        long mine = getModifyTime().getTime();
        long theirs = secret.getModifyTime().getTime();
        if (mine > theirs)
            secret.setValue(getValue());
        else if (theirs > mine)
            setValue(secret.getValue());
        return mine != theirs;
    }

    public String toString() {
        return id;
    }

    public boolean equals(Object object) {
        return (object instanceof Secret) && id.equals(object.toString());
    }

    public int hashCode() {
        return id.hashCode();
    }

    protected abstract void create0(int flags) throws SSException;

    protected abstract void read0(int flags) throws SSException;

    protected abstract void delete0(int flags) throws SSException;

    protected abstract void write0(byte[] value, int flags) throws SSException;
}
