/*
 * Implements a secret through static native SSOWrap calls, keyed by secret id plus an optional
 * object and tree. create0, delete0, read0 and write0 map to addSecretID, removeSecretID,
 * readSecret and writeSecret, and a nonzero code becomes an SSException. read0 also unpacks a
 * five-slot result array into status, times and existence. The constructors without obj and tree
 * leave both null for the native calls.
 */
package com.novell.security.sso.ncp;

import com.novell.security.sso.SSException;
import com.novell.security.sso.Secret;

import java.util.Arrays;

/**
 * Secret accessed through the native NCP single sign-on interface
 * ({@link SSOWrap}).
 */
 
public final class NCPSecret extends Secret {
  static final long serialVersionUID = 8374915781982522751L;
  private String tree;
  private String obj;

  NCPSecret (String id) {
    this.id = id;
    erPassword = new StringBuffer();
  }

  NCPSecret(String id, String obj, String tree) {
    this.id = id;
    this.obj = obj;
    this.tree = tree;
    erPassword = new StringBuffer();
  }

  /**
   * Stores the caller's buffer itself and sets bits 1 and 0x20 in ssFlags, as the JNDI variant
   * does.
   */
  NCPSecret(String id, String obj, String tree, StringBuffer erKey) {
    this.id = id;
    this.obj = obj;
    this.tree = tree;
    erPassword = erKey;
    ssFlags = ssFlags | 1;
    ssFlags = ssFlags | 0x20;
  }

  NCPSecret(String id, StringBuffer erKey) {
    this.id = id;
    erPassword = erKey;
    ssFlags = ssFlags | 1;
    ssFlags = ssFlags | 0x20;
  }

  protected synchronized void create0(int flags) throws SSException {
    int rc = SSOWrap.addSecretID(id, flags, obj,tree);
    if (rc != 0)
      throw new SSException(rc);
    isChanged = true;
  }

  protected synchronized void delete0(int flags) throws SSException {
    int rc = SSOWrap.removeSecretID(id, flags, obj, tree);
    if (rc != 0)
      throw new SSException(rc);
    exists = false;
  }

  protected synchronized void read0(int flags) throws SSException {
    // The native read fills five slots in order: status, created, accessed, modified (seconds), error code.
    int [] results = new int[5];
    byte byteArray[] = new byte[0];
    initialized = true;
    // With an empty buffer the native read receives null instead of a string.
    String erPasswordString = null;
    if (erPassword.length() > 0) {
    	char erPasswd[] = new char[erPassword.length()];
    	erPassword.getChars(0, erPassword.length(), erPasswd, 0);
    	erPasswordString = new String(erPasswd);
    	Arrays.fill(erPasswd, '\0');
    }
    byteArray = SSOWrap.readSecret(id, flags, erPasswordString, obj, tree, results);
    int i = 0;
    status = results[i++];
    // The native times are in seconds; multiplying by 1000L does the math in long, so
    // 2,000,000,000 s becomes 2,000,000,000,000 ms without int overflow.
    crtTime = results[i++] * 1000L;
    accTime = results[i++] * 1000L;
    modTime = results[i++] * 1000L;
    int  errorCode = results[i];
    isChanged = false;

    if (errorCode!= 0) {
      // The same two-step mapping as in the JNDI secret: the first switch sets exists, and the
      // second either records the error for later or throws it.
      switch (errorCode) {
        case -806:
        case -810:
        case -832:
          exists = true;
          break;
        default:
          exists = false;
      }
        // these errors still leave the secret readable; others are fatal
        switch (errorCode) {
          case -804:
          case -832:
          case -806:
          case -811:
            getValueException = new SSException(errorCode);
            break;
          default:
            throw new SSException(errorCode);
        }
    } else exists = true;
    // Null or empty native output keeps the previous secret bytes instead of zeroing them.
    if (byteArray != null  && byteArray.length > 0) {
      Arrays.fill(this.secret, (byte)0);
      secret = byteArray;
    }
  } 

  protected synchronized void write0(byte[] value, int flags) throws SSException {
    String erPasswordString = null;
    int ret;
    if (erPassword.length() > 0) {
    	char erPasswd[] = new char[erPassword.length()];
    	erPassword.getChars(0, erPassword.length(), erPasswd, 0);
    	erPasswordString = new String(erPasswd);
    	Arrays.fill(erPasswd, '\0');
    }
    // Holds the value array's monitor during the native write, excluding other code synchronized
    // on the same array.
    synchronized (value) {
      ret = SSOWrap.writeSecret(id, flags, value, erPasswordString, obj,tree);
    }
    if (ret != 0){
      throw new SSException(ret);
    }
    isChanged = true;
  }
}
