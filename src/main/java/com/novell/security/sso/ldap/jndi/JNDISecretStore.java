/*
 * Runs every secret store operation as an LDAP extended operation on one LdapContext. Each
 * operation builds an SSRequest or one of its subclasses for the stored user DN and hands it to
 * send. send wraps the encoded request in an InternalRequest, runs it on the context, and turns
 * the raw reply into a typed SSResponse through the request's createExtendedResponse. A nonzero
 * error code in that reply is thrown. getServiceInfo0 fills the inherited info fields and sets
 * initialized. Operations that change the store clear initialized, so those fields count as stale
 * afterwards.
 */
package com.novell.security.sso.ldap.jndi;

import com.novell.security.sso.SSException;
import com.novell.security.sso.Secret;
import com.novell.security.sso.SecretStore;
import com.novell.security.sso.SharedSecret;
import com.novell.security.sso.ldap.ber.EnumRequest;
import com.novell.security.sso.ldap.ber.EnumResponse;
import com.novell.security.sso.ldap.ber.GetInfoResponse;
import com.novell.security.sso.ldap.ber.SSRequest;
import com.novell.security.sso.ldap.ber.SSResponse;
import com.novell.security.sso.ldap.ber.SetMasterPassRequest;
import com.novell.security.sso.ldap.ber.UnlockRequest;

import java.util.Arrays;
import java.util.Hashtable;
import java.util.StringTokenizer;

import javax.naming.NamingException;
import javax.naming.ldap.ExtendedRequest;
import javax.naming.ldap.ExtendedResponse;
import javax.naming.ldap.InitialLdapContext;
import javax.naming.ldap.LdapContext;

/**
 * Secret store reached through LDAP extended operations. It uses the LdapContext under
 * SecretStore.HANDLE, or else opens one from the environment, and works on the store of the user
 * whose DN SecretStore.USER_DN gives (the bound user's own store when absent).
 */
public class JNDISecretStore extends SecretStore {
  static final long serialVersionUID = 3962251722371530437L;
  private static final String OID = "2.16.840.1.113719.1.148.100.";
  /** The version that every request of this client carries. */
  private static final int CLIENT_VERSION = 770;
  /**
   * Being transient, the context is not serialized, so a deserialized store holds a null context.
   */
  transient private LdapContext ctx;
  private String name;

  public JNDISecretStore(Hashtable env) throws SSException {
    this.env = env;
    Object handle = env.get(HANDLE);
    try {
      ctx = (handle instanceof LdapContext) ? (LdapContext)handle : new InitialLdapContext(env, null);
    } catch (NamingException ex) {
      throw new SSException(checkException(ex));
    }
    // With no USER_DN the empty string is sent as the DN, and the request encoder adds its NUL
    // terminator.
    name = env.containsKey(USER_DN) ? env.get(USER_DN).toString() : "";
  }

  /**
   * Returns the cause to wrap in an SSException: the root cause where there is one.
   */
  static Throwable checkException(NamingException ex) {
    // Passing the root cause, or the exception itself, makes SSException.hasRoot true, so
    // Secret.exists rethrows such failures instead of answering false.
    return (ex.getRootCause() != null) ? ex.getRootCause() : ex;
  }

  public Secret getSecret(String ID, boolean forShare) throws IllegalArgumentException {
    // Nothing is cached: every call builds a new JNDISecret on the shared context, so two calls
    // for one ID give separate objects that each read from the server.
    Secret theSecret = new JNDISecret(ctx, name, ID);
    if (forShare)
      return new SharedSecret(theSecret);
    return theSecret;
  }

  protected void getServiceInfo0(int flags) throws SSException {
    // OID + "1" gives the info operation. The cast relies on the request's createExtendedResponse
    // building a GetInfoResponse for it.
    GetInfoResponse res = (GetInfoResponse)send(new SSRequest(OID + "1", flags, name));
    clientVersion = CLIENT_VERSION;
    serverVersion = res.getServerVersion();
    lockCount = res.getNumLockedSecrets();
    secretCount = res.getNumSecrets();
    hiddenCount = res.getNumHiddenSecrets();
    status = res.getStatus();
    enumBuffLen = res.getEnumBuffLen();
    serverCryptoStrength = res.getServerCryptoStrength();
    // the client encrypts nothing itself: the service's strength applies to both
    clientCryptoStrength = serverCryptoStrength;
    // The old hint's characters are zeroed before the array is replaced by the reply's hint.
    Arrays.fill(hint, (char)0);
    hint = res.getHint();
    lastAdminUnlockTime = res.getLastAdminUnlockTime();
    lastAdminUnlockDn = res.getLastAdminUnlockDN();
    initialized = true;
  }

  protected void commitMasterPasswordChange0(int flags, char[] hint) throws SSException {
    // The master password is copied out of its buffer into an array for the request. The finally
    // block zeroes that copy even when send throws.
    char[] mpass = new char[masterPassword.length()];
    masterPassword.getChars(0, mpass.length, mpass, 0);
    try {
      send(new SetMasterPassRequest(flags, name, mpass, hint));
    } finally {
      Arrays.fill(mpass, (char)0);
    }
    initialized = false;
  }

  protected StringTokenizer enumerateSecrets0(int scope, String setID, int buffSize) throws SSException {
    EnumResponse res = (EnumResponse)send(new EnumRequest(scope, name, setID, buffSize));
    // The enumeration bytes are decoded with the platform charset and split on '*'. An empty
    // enumeration yields a tokenizer with no tokens.
    return new StringTokenizer(new String(res.getEnumeration()), "*");
  }

  protected void removeSecretStore0(int flags) throws SSException {
    send(new SSRequest(OID + "11", flags, name));
    initialized = false;
  }

  protected void unlockSecretStore0(int flags) throws IllegalArgumentException, SSException {
    // An empty master password is refused before any request is sent.
    if (masterPassword.length() == 0)
      throw new IllegalArgumentException("No master password set");
    char[] mpass = new char[masterPassword.length()];
    masterPassword.getChars(0, mpass.length, mpass, 0);
    try {
      unlockSecretStore0(flags, mpass);
    } finally {
      Arrays.fill(mpass, (char)0);
    }
  }

  protected void unlockSecretStore0(int flags, char[] password) throws SSException {
    send(new UnlockRequest(flags, name, password));
    initialized = false;
  }

  /**
   * Sends the request and reads the reply through the request's createExtendedResponse. A nonzero
   * error code in the reply is thrown.
   */
  private SSResponse send(SSRequest req) throws SSException {
    try {
      InternalResponse internalRes = (InternalResponse)ctx.extendedOperation(
        new InternalRequest(req.getID(), req.getEncodedValue()));
      byte[] value = internalRes.getEncodedValue();
      SSResponse res = (SSResponse)req.createExtendedResponse(internalRes.getID(), value, 0, value.length);
      // A server error code becomes an SSException without a root, which Secret.exists treats as
      // "does not exist" on a first read.
      if (res.getErrorCode() != 0)
        throw new SSException(res.getErrorCode());
      return res;
    } catch (NamingException ex) {
      throw new SSException(checkException(ex));
    }
  }

  /**
   * An extended operation with the given OID and BER-encoded value.
   */
  static class InternalRequest implements ExtendedRequest {
    static final long serialVersionUID = -2478815187658938411L;
    private String id;
    private byte[] value;

    InternalRequest(String id, byte[] value) {
      this.id = id;
      this.value = value;
    }

    public String getID() {
      return id;
    }

    public byte[] getEncodedValue() {
      return value;
    }

    public ExtendedResponse createExtendedResponse(String id, byte[] berValue, int offset, int length)
    throws NamingException {
      // A null reply value becomes an empty array, so send can always take value.length. Otherwise
      // the given range is copied out.
      byte[] value = new byte[(berValue == null) ? 0 : length];
      if (berValue != null)
        System.arraycopy(berValue, offset, value, 0, length);
      return new InternalResponse(id, value);
    }
  }

  /**
   * The reply to an InternalRequest: its OID and BER-encoded value.
   */
  static class InternalResponse implements ExtendedResponse {
    static final long serialVersionUID = 6211829617330735207L;
    private String id;
    private byte[] value;

    InternalResponse(String id, byte[] value) {
      this.id = id;
      this.value = value;
    }

    public String getID() {
      return id;
    }

    public byte[] getEncodedValue() {
      return value;
    }
  }
}
