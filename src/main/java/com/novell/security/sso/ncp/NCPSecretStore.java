/*
 * Runs the same store operations as static native calls on SSOWrap. Each call returns an int code,
 * and check throws any nonzero code as an SSException. The object DN and tree are read from the
 * environment once. They are null when absent and are passed to every call. The static block loads
 * the native library when the class is first initialized, so a missing library fails there.
 */
package com.novell.security.sso.ncp;

import com.novell.security.sso.SSException;
import com.novell.security.sso.Secret;
import com.novell.security.sso.SecretStore;
import com.novell.security.sso.SharedSecret;

import java.util.Arrays;
import java.util.Hashtable;
import java.util.StringTokenizer;

/**
 * Secret store reached through the native NCP single sign-on interface ({@link SSOWrap}), for the
 * object that SecretStore.USER_DN names in the tree that SecretStore.TREE names (null when absent).
 */
public class NCPSecretStore extends SecretStore {
  static final long serialVersionUID = -4527170412519460384L;
  private String obj;
  private String tree;

  static {
    System.loadLibrary("SSOWrap");
  }

  public NCPSecretStore(Hashtable env) {
    this.env = env;
    obj = (String)env.get(USER_DN);
    tree = (String)env.get(TREE);
  }

  public Secret getSecret(String ID, boolean forShare) throws IllegalArgumentException {
    Secret theSecret = new NCPSecret(ID, obj, tree);
    if (forShare)
      return new SharedSecret(theSecret);
    return theSecret;
  }

  protected void getServiceInfo0(int flags) throws SSException {
    String[] strings = new String[1];
    // The native call fills strings[0] with the hint and the nine ints in the order they are
    // unpacked below.
    int[] ints = new int[9];
    check(SSOWrap.getServiceInfo(flags, obj, tree, strings, ints));
    clientVersion = ints[0];
    serverVersion = ints[1];
    // The byte casts keep only the low eight bits of each strength.
    clientCryptoStrength = (byte)ints[2];
    serverCryptoStrength = (byte)ints[3];
    secretCount = ints[4];
    lockCount = ints[5];
    hiddenCount = ints[6];
    status = ints[7];
    enumBuffLen = ints[8];
    Arrays.fill(hint, (char)0);
    hint = strings[0].toCharArray();
    initialized = true;
  }

  protected void commitMasterPasswordChange0(int flags, char[] hint) throws SSException {
    // The master password and hint go to the native side as Strings.
    check(SSOWrap.setMasterPassword(flags, obj, masterPassword.toString(), new String(hint), tree));
    initialized = false;
  }

  protected StringTokenizer enumerateSecrets0(int scope, String setID, int buffSize) throws SSException {
    // The enumeration call returns the ID list directly, with no return code to check. That list
    // is split on '*'.
    return new StringTokenizer(SSOWrap.enumerateSecretIDs(scope, setID, 0, obj, tree, new Integer(buffSize)), "*");
  }

  protected void removeSecretStore0(int flags) throws SSException {
    check(SSOWrap.removeSecretStore(flags, obj, tree));
    initialized = false;
  }

  protected void unlockSecretStore0(int flags) throws IllegalArgumentException, SSException {
    if (masterPassword.length() == 0)
      throw new IllegalArgumentException("No master password set");
    // The master password is read from its buffer as a String, then turned into the array that the
    // two-argument overload takes.
    unlockSecretStore0(flags, masterPassword.toString().toCharArray());
  }

  protected void unlockSecretStore0(int flags, char[] password) throws SSException {
    // The last argument is passed as null.
    check(SSOWrap.unlockSecrets(flags, obj, tree, new String(password), null));
    initialized = false;
  }

  private static void check(int rc) throws SSException {
    if (rc != 0)
      throw new SSException(rc);
  }
}
