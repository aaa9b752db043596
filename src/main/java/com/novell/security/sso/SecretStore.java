package com.novell.security.sso;

import java.io.Serializable;
import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationTargetException;
import java.security.AccessController;
import java.security.PrivilegedAction;
import java.util.Arrays;
import java.util.Date;
import java.util.Hashtable;
import java.util.StringTokenizer;

/**
 * This is the base class for reading and writing the secrets contained in the secret store. <code>SecretStore</code> is an abstract class which concrete
 * implementations of secret store providers must extend.
 * @see com.novell.security.sso.ldap.jndi.JNDISecretStore 
 */
public abstract class SecretStore implements Serializable {
    /**
     * Key that getInstance reads to choose the implementation class. Its value is converted with
     * toString, so it need not be a String.
     */
    public static final String SECRET_STORE      = "com.novell.sso.secretstore";
    public static final String TREE              = "com.novell.sso.tree";
    public static final String HANDLE            = "com.novell.sso.handle";
    public static final String CALLER_DN         = "com.novell.sso.callerdn";
    public static final String SERVER_DN         = "com.novell.sso.serverdn";
    public static final String USER_DN           = "com.novell.sso.userdn";
    static final long serialVersionUID = -1733581164623650595L;

    protected byte    clientCryptoStrength;
    protected int     clientVersion;
    protected int     enumBuffLen;
    protected Hashtable env;
    protected int     hiddenCount;
    /**
     * Transient, so it is not serialized. Field initializers do not run on deserialization, so
     * readObject makes it again.
     */
    protected transient char[] hint = new char[0];
    /**
     * Transient and false by default. Each getter below calls getServiceInfo while this is false.
     */
    protected transient boolean initialized ;
    protected String  lastAdminUnlockDn;
    /**
     * Transient, like hint, and made again in readObject.
     */
    protected transient StringBuffer masterPassword = new StringBuffer();
    protected long    lastAdminUnlockTime;
    protected int     lockCount;
    protected int     secretCount;
    protected byte    serverCryptoStrength;
    protected int     serverVersion;
    protected int     status;

    protected SecretStore() {
        masterPassword = new StringBuffer();
    }

    /**
     *  
     * Gets a <code>SecretStore</code> object of the implementation class named by the
     * <code>com.novell.sso.secretstore</code> environment property.
     *
     * @param environment The environment properties passed to the implementation's constructor.
     *
     * @return  A  secret store service object.
     * @throws ClassNotFoundException If the specified class cannot be found.
     * @throws IllegalArgumentException Thrown if invalid class implementation.
     * @throws SSException
     */
    public static final SecretStore getInstance(Hashtable environment) throws ClassNotFoundException, IllegalArgumentException, SSException {
        // Rejected before any lookup, so a null table never reaches the reflective constructor
        // call.
        if (environment == null)
            throw new IllegalArgumentException("Environment properties not specified");

        // When the key is absent, control falls through to the exception at the end of the method.
        if (environment.containsKey(SECRET_STORE)) {
            // KLUDGE: Added to handle case where com.novell.security.sso.ldap.LdapSecretStore is used.
            if (environment.get(SECRET_STORE).toString().equals("com.novell.security.sso.ldap.LdapSecretStore")) {
               environment.put(SECRET_STORE,"com.novell.security.sso.ldap.jndi.JNDISecretStore");
               System.out.println("\"com.novell.security.sso.ldap.LdapSecretStore\" has been changed to \"com.novell.security.sso.ldap.jndi.JNDISecretStore\"");
            }
            final String storePath = environment.get(SECRET_STORE).toString();
            // Class loading runs with this library's permissions rather than the caller's. run
            // cannot throw a checked exception, so a ClassNotFoundException is returned as a value
            // and rethrown below.
            Object cls = AccessController.doPrivileged(
                  new PrivilegedAction() {
                      public Object run() {
                          try {
                              return Class.forName(storePath);
                          } catch (ClassNotFoundException e) {
                              return e;
                          }
                      }
                  }
            );
            if (cls instanceof Class) {
               Class theClass = (Class)cls;
               try {
                   // getConstructor matches parameter types exactly, and the type used is the
                   // runtime class of the table. For example, a Properties table needs a public
                   // constructor taking Properties; a constructor taking only Hashtable is not
                   // found.
                   Constructor ctor = theClass.getConstructor(new Class[] {environment.getClass()});
                   // The instance is built before its type is checked, so constructor side effects
                   // happen even when the class is then rejected.
                   Object obj = ctor.newInstance(new Object[] {environment});
                   if (obj instanceof SecretStore)
                       return (SecretStore)obj;
                   throw new IllegalArgumentException("Invalid SecretStore Implementation: specified class not a subclass of com.novell.security.sso.SecretStore");
               }
               catch (InvocationTargetException e) {
                   Throwable t = e.getTargetException();
                   if (t instanceof SSException)
                       throw (SSException)t;
                   if (t instanceof RuntimeException)
                       throw (RuntimeException)t;
                   if (t instanceof Error)
                       throw (Error)t;
                   throw new IllegalArgumentException(t.getMessage());
               }
               catch (Exception e) {
                   if (e instanceof RuntimeException)
                       throw (RuntimeException)e;
                   throw new IllegalArgumentException("Invalid SecretStore Implementation: " + e.getMessage());
               }
            } else {
               // we know we have a ClassNotFoundException here
               throw (ClassNotFoundException) cls;
            }
        }
        throw new IllegalArgumentException("\"com.novell.secretstore\" property not specified");
    }

    /**
     * Returns the client crypto strength. 
     * 
     * @return the client crypto strength used.
     * @throws SSException 
     */
    public final byte getClientCryptoStrength() throws SSException {
        // The first call fetches service info, which also requires the "read" permission. Later
        // calls return the cached field.
        if (! initialized)
            getServiceInfo();
        return clientCryptoStrength;
    }

    /**
     * Returns the client version of Secret Store that has been set for the current session.
     * 
     * @see com.novell.security.sso.SecretStore#getServerVersion()
     * 
     * @return the client version.
     * @throws SSException 
     */
    public final int getClientVersion() throws SSException {
        if (! initialized)
            getServiceInfo();
        return clientVersion;
    }

    /**
     * Returns the enumeration buffer length reported by the secret store service. <p>
     *
     * @return the enumeration buffer length.
     * @throws SSException
     */
    public final int getEnumBuffLen() throws SSException {
        if (! initialized)
            getServiceInfo();
        return enumBuffLen;
    }

    /**
     * Returns the environment property of the <code>SecretStore</code>. <p>
     *
     * @param key SecretStore environment value key.
     * @return Value of the environment property.
     */
    public final Object getEnvironmentProperty(String key) {
        return env.get(key);
    }

    /**
     * Returns the hint to aid in remembering the secret store master password, if
     * a password hint has been set. <p>
     *
     * @return A copy of the master password hint characters.
     * @throws SSException
     */
    public final char[] getHint() throws SSException {
        if (! initialized)
           getServiceInfo();
        // The "admin" check comes after the fetch, so a caller needs both "read" and "admin"
        // before the first fetch.
        SecurityManager securityManager = System.getSecurityManager();
        if (securityManager != null)
           securityManager.checkPermission(new SSPermission("admin"));
        // A copy is returned so the caller cannot change the stored hint, and can wipe its own
        // copy independently.
        char[] hintcopy = new char[hint.length];
        System.arraycopy(hint,0,hintcopy,0,hint.length);
        return hintcopy; 
        
    }

    /**
     * Returns the DN of the network user that most recently unlocked the secret store. <p>
     *
     * @return The DN of the network user that most recently unlocked the secret store.
     * @throws SSException
     */
    public final String getLastAdminUnlockDn() throws SSException {
        if (! initialized)
            getServiceInfo();
         return lastAdminUnlockDn;
    }

    /**
     * Gets the time that the secret store was most recently unlocked by a network user. <p>
     * 
     * @return the last admin unlock time, converted from seconds.
     * @throws SSException
     */
    public final Date getLastAdminUnlockTime() throws SSException {
        if (! initialized)
            getServiceInfo();
        // The stored value is in seconds; the multiplication is done in long. For example,
        // 1000000000 s becomes 1000000000000 ms.
        return new Date(lastAdminUnlockTime*1000);
    }

    /**
     * Sets the secret store master password. <p>
     *
     * @param mpassword The secret store master password.
     *
     * @see #unsetMasterPassword
     */
    public final void setMasterPassword(char[] mpassword) {
       // The old characters are zeroed before the new ones are appended, so a shorter new password
       // leaves no tail of the old one in the buffer. No permission check is made here.
       clearBuffer(masterPassword);
       masterPassword.append(mpassword); 
    }

    /**
     * Gets number of hidden secrets, if any, contained in the <code>SecretStore</code>. <p>
     *
     * @return The number of hidden secrets in the secret store.
     * @throws SSException
     */
    public final int getNumHiddenSecrets() throws SSException {
        if (! initialized)
            getServiceInfo();
        return hiddenCount;
    }

    /**
     * Gets number of locked secrets, if any, contained in the <code>SecretStore</code>. <p>
     *
     * @return The number of locked secrets in the secret store.
     * @throws SSException
     *
     * @see #getSecrets
     */
    public final int getNumLockedSecrets() throws SSException  {
        if (! initialized)
            getServiceInfo();
        return lockCount;
    }

    /**
     * Gets number of secrets contained in the <code>SecretStore</code>. <p>
     *
     * @return The number of secrets in the secret store.
     * @throws SSException
     */
    public final int getNumSecrets() throws SSException  {
        if (! initialized)
            getServiceInfo();
        return secretCount;
    }

    
    /**
     * Creates a new Secret object with the given ID.
     *
     * @param ID The identifier of the <code>Secret</code> object to create.
     *
     * @return A secret object.
     *
     * @see Secret
     * @throws IllegalArgumentException
     */
    public final Secret getSecret(String ID)  {
        // forShare is false.
        return getSecret(ID, false);
    }
    
    /**
     * Creates a new Secret object with the given ID.
     *
     * @param ID The identifier of the <code>Secret</code> object to create.
     * @param forShare whether the secret is used as a shared secret.
     *
     * @return A secret object.
     *
     * @see Secret
     * @throws IllegalArgumentException
     */
    public abstract Secret getSecret(String ID, boolean forShare) throws IllegalArgumentException;

    /**
     * Returns the strength level used by the server for encryption. 
     * @throws SSException 
     * 
     * @return the server crypto strength. 
     */
    public final byte getServerCryptoStrength() throws SSException {
        if (! initialized)
            getServiceInfo();
        return serverCryptoStrength;
    }

    /**
     * Returns the server version that has been set for the current session.
     * @see com.novell.security.sso.SecretStore#getClientVersion()
     *
     * @return the server version. 
     * @throws SSException 
     */
    public final int getServerVersion() throws SSException {
        if (! initialized)
            getServiceInfo();
        return serverVersion;
    }

    /**
     * Gets the current authenticated network user's secret store service information. <p>
     *
     * @throws SSException
     */
    public final void getServiceInfo() throws SSException {
        // Flags are 0.
        getServiceInfo(0);
    }

    /**
     * Gets the current authenticated network user's secret store service information. <p>
     *
     * @param flags Bitwise flags passed to the implementation.
     * @throws SSException
     */
    public final void getServiceInfo(int flags) throws SSException {
        // Checked on every call, including the lazy fetches made by the getters.
        SecurityManager securityManager = System.getSecurityManager();
        if (securityManager != null)
           securityManager.checkPermission(new SSPermission("read"));
        getServiceInfo0(flags);
    }

    /**
     * Returns the secret store status. <p>
     *
     * @return the secret store status.
     * @throws SSException
     */
    public final int getStatus() throws SSException {
        if (! initialized)
            getServiceInfo();
        return status;
    }

    /**
     * Commits the secret store master password change. <p>
     *
     * @throws SSException
     *
     * @see #setMasterPassword
     */
    public final void commitMasterPasswordChange() throws SSException {
       // Commits with flags 0 and an empty hint.
       commitMasterPasswordChange(0, new char[0]);
    }

    /**
     * Commits the secret store master password change. <p>
     *
     * @param flags Bitwise flags to control how the operation is committed.
     * 
     * @throws SSException
     *
     * @see #setMasterPassword
     */
    public final void commitMasterPasswordChange(int flags) throws SSException {
        commitMasterPasswordChange(flags, new char[0]);
    }
    
    /**
     * Commits the secret store master password change together with a password hint. <p>
     *
     * @param flags Bitwise flags to control how the operation is committed.
     * 
     * @param hint The master password hint to store in the secret store. <p>
     * 
     * @throws SSException
     *
     * @see #setMasterPassword
     */
    public final void commitMasterPasswordChange(int flags, char[] hint) throws SSException {
        SecurityManager securityManager = System.getSecurityManager();
        if (securityManager != null)
           securityManager.checkPermission(new SSPermission("admin"));
        // Both the flags and the hint are passed to the implementation without being checked.
        commitMasterPasswordChange0(flags, hint);
    }

    /**
     * Enumerates the secrets contained in the <code>SecretStore</code>, using a buffer size of 131072. <p>
     *
     * @return A <code>StringTokenizer</code> object containing the names of the secrets in the <code>SecretStore</code>.
     * @throws SSException
     */
    public final StringTokenizer enumerateSecrets() throws SSException {
        // Uses scope 0, an empty setID (all secrets) and 131072 bytes, which is 128 KiB.
        return enumerateSecrets(0, "", 131072);
    }

    /**
     * Enumerates the secrets contained in the <code>SecretStore</code>, using a buffer size of 131072. <p>
     *
     * @param scope A bitwise flag used to define how much of the directory should be covered when performing the search.
     * @param setID A String containing the Species ID prefix of a type of secret object to be enumerated.
     *
     * @return A <code>StringTokenizer</code> object containing the names of the secrets in the <code>SecretStore</code>.
     * @throws SSException
     */
    public final StringTokenizer enumerateSecrets(int scope, String setID) throws SSException {
        return enumerateSecrets(scope, setID, 131072);
    }
        
    /**
     * Enumerates the secrets contained in the <code>SecretStore</code>. <p>
     * @param scope A bitwise flag used to define how much of the directory should be covered
     * when performing the search. <p>
     *
     * @param setID A String containing the Species ID prefix of a type of secret object
     * to be enumerated. <p>.
     *
     * @param buf_size The desired size of the secret information buffer.
     *
     * @return A <code>StringTokenizer</code> object containing the names of the matching secrets.
     */
    public final StringTokenizer enumerateSecrets(int scope, String setID, int buf_size) throws SSException {
        SecurityManager securityManager = System.getSecurityManager();
        if (securityManager != null)
           securityManager.checkPermission(new SSPermission("read"));
        return enumerateSecrets0(scope,setID, buf_size);
    }

    /**
     * Removes a secret store, including all associated data. <p>
     *
     * @throws SSException
     *
     */
    public final void removeSecretStore() throws SSException {
        removeSecretStore(0);
    }

    /**
     * Removes a secret store, including all associated data. <p>
     *
     * @param flags Bitwise flags to control how secret store removal is performed.
     *
     * @throws SSException
     */
    public final void removeSecretStore(int flags) throws SSException {
        SecurityManager securityManager = System.getSecurityManager();
        if (securityManager != null)
           securityManager.checkPermission(new SSPermission("admin"));
        removeSecretStore0(flags);
    }

    /**
     * Synchronizes the entire contents of this <code>SecretStore</code> with another <code>SecretStore</code>. Shortcut for
     * {@link #sync(SecretStore, int, String, int)} with default parameters. <p>
     * @param secretStore the other secret store to synchronize against.
     * @throws SSException 
     * @return number of secrets that were synchronized with the passed in secretStore object.
     * 
     */
    public final int sync(SecretStore secretStore) throws SSException {
        // Uses the same defaults as enumerateSecrets().
        return sync(secretStore, 0, "", 131072);
    }
    
    /**
     * Synchronizes the secrets of this <code>SecretStore</code> with those of another secret store. Secrets present in both
     * stores are synchronized; secrets missing from the other store are updated from it. Errors without a root cause are
     * collected and the last one is thrown after all secrets have been processed.
     * @param secretStore the other secret store to synchronize against.
     * @param flags scope flags used when enumerating secrets
     * @param setID species Id that identifies a given secret or group of secrets to be synchronized. passing in "" will synchronize all secrets.
     * @param enumBufSize buffer size to use when enumerating secrets
     * @throws SSException 
     * @return number of secrets that were synchronized with the passed in secretStore object.
     * 
     */   
    public int sync(SecretStore secretStore, int flags, String setID, int enumBufSize) throws SSException {
        SSException newServerException = null;
        int syncedSecrets =0;
        // Only IDs enumerated from this store drive the loop. IDs found only in the other store
        // are never visited.
        StringTokenizer tokenizer = enumerateSecrets(flags, setID, enumBufSize);
        StringTokenizer serverTokens = secretStore.enumerateSecrets(flags, setID, enumBufSize);
        StringBuffer buffer = new StringBuffer();
        // Each server ID is put between '*' characters, which no ID holds, so the substring search
        // below matches whole IDs only.
        while (serverTokens.hasMoreTokens())
            buffer.append('*').append(serverTokens.nextToken()).append('*');
        String serverSecrets = buffer.toString();
        while (tokenizer.hasMoreTokens()) {
            String secretID = tokenizer.nextToken();
            Secret clientSecret = getSecret(secretID);
            // Fetched for every ID, including IDs not found on the server; the update branch reads
            // from it.
            Secret serverSecret = secretStore.getSecret(secretID);
            try {
                if (serverSecrets.indexOf("*" + secretID + "*") != -1) {
                    // Counted only when sync reports true, whereas every update below is counted.
                    if (clientSecret.sync(serverSecret))
                        syncedSecrets++;
                }
                else {
                    clientSecret.update(serverSecret);
                    syncedSecrets++;
                }
            }
            catch (SSException e) {
                // A failure with a root cause stops at once. Secrets already processed keep their
                // changes.
                if (e.hasRoot()) {
                    throw new SSException(e.getRoot(), clientSecret.id);
                }
                else {
                    // Only the most recent root-less failure is kept; earlier ones are replaced.
                    // It is thrown after the loop, so the count is not returned.
                    newServerException = new SSException(SSException.generateMessage(e.getErrorCode()) + " " + clientSecret.id, e.getErrorCode());
                }
            }
        }
        if (newServerException != null)
            throw newServerException;
        return syncedSecrets;
    }

  /**
    * Unlocks the secret store. <p>
    *
    * @throws IllegalArgumentException
    * @throws SSException
    *
    * @see #setMasterPassword
    */
    public final void unlockSecretStore() throws IllegalArgumentException, SSException {
       unlockSecretStore(0);
    }

    /**
     * Unlocks the secret store. <p>
     *
     * @param flags Bitwise flags to control how the operation is performed.
     * 
     * @throws IllegalArgumentException
     * @throws SSException
     *
     * @see #setMasterPassword
     */
    public final void unlockSecretStore(int flags) throws IllegalArgumentException, SSException {
        SecurityManager securityManager = System.getSecurityManager();
        if (securityManager != null)
           securityManager.checkPermission(new SSPermission("admin"));
        unlockSecretStore0(flags);
    }

    /**
     * Unlocks the secret store with the given password. <p>
     *
     * @param flags Bitwise flags to control how the operation is performed.
     * 
     * @param password The password used to unlock the store.
     * 
     * @throws SSException
     *
     * @see #setMasterPassword
     */
    public final void unlockSecretStore(int flags, char[] password) throws SSException {
        SecurityManager securityManager = System.getSecurityManager();
        if (securityManager != null)
           securityManager.checkPermission(new SSPermission("admin"));
        unlockSecretStore0(flags, password);
    }
    
    /**
     * Clears the master password held by this object. <p>
     *
     * @see #setMasterPassword
     */
    public final void unsetMasterPassword() {
        // Zeroes the buffer and leaves it empty. The object stays usable for a later
        // setMasterPassword.
        clearBuffer(masterPassword);
    }

    /**
     * Updates this <code>SecretStore</code> with the values of secrets from the other <code>SecretStore</code>. Shortcut for
     * {@link #update(SecretStore, int, String, int)} with default parameters.
     * @param secretStore the other secret store to update this secret store with.
     * @throws SSException 
     * 
     */
    public final void update(SecretStore secretStore) throws SSException {
        // Uses scope flag 2, whereas sync() uses 0.
        update(secretStore, 2, "", 131072);
    }

    /** Updates each secret of this <code>SecretStore</code> with the value of the secret of the same id in the other
     * secret store. Errors without a root cause are collected and the last one is thrown after all secrets have been processed.
     * 
     * @param secretStore the other secret store to update this secret store with.
     * @param flags scope flags used when retrieving secrets
     * @param setID species Id that identifies a given secret or group of secrets to be updated. passing in "" will update all secrets.
     * @param buf_size The desired size of the secret information buffer.
     * @throws SSException
     */
     public void update(SecretStore secretStore, int flags, String setID, int buf_size) throws SSException {
        // These secrets come from this store, without values. Secrets present only in the argument
        // store are not added.
        Secret[] secrets = getSecrets(flags, setID, buf_size, false);
        SSException lastException = null;
        for (int i = 0; i < secrets.length; i++) {
            try {
                Secret otherSecret = secretStore.getSecret(secrets[i].id);
                secrets[i].update(otherSecret);
            }
            catch (SSException e) {
                if (e.hasRoot()) {
                    // A root-cause failure stops at once. Secrets updated before it stay updated.
                    throw new SSException(e.getRoot(), secrets[i].id);
                }
                else {
                    // Only the last root-less failure is kept and thrown after the loop.
                    lastException = new SSException(SSException.generateMessage(e.getErrorCode()) + " " + secrets[i].id, e.getErrorCode());
                }
            }
        }
        if (lastException != null) {
            throw lastException;
        }
    }

     /**
      * Gets an array of <code>Secret</code> objects from the <code>SecretStore</code>. <p>
      *
      * @return Returns an array of <code>Secret</code> objects from the <code>SecretStore</code>.
      * @throws SSException
      */
     public Secret[] getSecrets(int scope, String setID, int buf_size, boolean includeValues) throws SSException {
         StringTokenizer tokens = enumerateSecrets(scope, setID, buf_size);
         Secret[] secrets = new Secret[tokens.countTokens()];
         for (int i = 0; i < secrets.length; i++) {
             secrets[i] = getSecret(tokens.nextToken());
             if (includeValues)
                 secrets[i].read();
         }
         return secrets;
     }

     /**
      * Gets the secret store service information.<p>
      *
      * @param flags Bitwise flags passed to the implementation.
      *
      * @throws SSException
      */
    protected abstract void getServiceInfo0(int flags) throws SSException;

    protected abstract void commitMasterPasswordChange0(int flags, char[] hint) throws SSException;

    protected abstract StringTokenizer enumerateSecrets0(int scope, String setID, int buffSize) throws SSException;

    protected abstract void removeSecretStore0(int flags) throws SSException;

    protected abstract void unlockSecretStore0(int flags) throws IllegalArgumentException, SSException;

    protected abstract void unlockSecretStore0(int flags, char[] password) throws SSException;

    /**
     * setLength(0) alone only resets the length and leaves the characters in the backing array, so
     * each one is overwritten first. Locking keeps another thread from appending halfway through
     * the wipe. A null buffer is ignored.
     */
    protected static final void clearBuffer(StringBuffer buffer) {
        if(buffer != null){
            synchronized (buffer){
                for (int i = 0; i < buffer.length(); i++)
                    buffer.setCharAt(i,(char)0x00);
                buffer.setLength(0);
            }
        }
    }
    
    private void readObject(java.io.ObjectInputStream in) throws java.io.IOException, ClassNotFoundException {
        in.defaultReadObject();
        hint = new char[0];
        masterPassword = new StringBuffer();
    }

    /**
     * Wipes the password and hint when the object is collected, in case unsetMasterPassword was
     * never called.
     */
    protected void finalize() throws Throwable {
        clearBuffer(masterPassword);    
        Arrays.fill(hint,(char)0);
    }

}
