/*
 * Declares static native entry points into the NCP single sign-on library: adding, reading,
 * writing, removing and enumerating secrets, plus store, master password and unlock calls. They
 * have no Java bodies, so calling one without a loaded native library that provides it throws
 * UnsatisfiedLinkError. All but getVGOData are package-private, so only this package's classes,
 * such as NCPSecret, can call them.
 */
package com.novell.security.sso.ncp;

public final class SSOWrap {

  static native int addSecretID(String secretID, int flags, String object, 
	 String tree);

  public static native int getVGOData (Integer ID, byte[] bData, byte[] eData);

  static native int getServiceInfo (int flags, String object, String tree,
    String hint[], int info[]);

  static native String enumerateSecretIDs(int scope, String prefix, int flags,
    String object, String tree, Integer bufferSize); 

  /**
   * Returns the secret bytes and fills the results slots. NCPSecret passes five slots.
   */
  static native byte[] readSecret(String secretID, int flags, String erPassword,
    String object, String tree, int results[]);
    
  static native int removeSecretID(String secretID, int flags, String object, 
  	String tree);

  static native int removeSecretStore(int flags, String object, String tree);

  static native int setMasterPassword(int flags, String object, String password,
   String hint, String tree);

  static native int unlockSecrets(int flags, String object, String tree,
   String password, String authList[]);
  
  static native int writeSecret(String secretID, int flags, byte[] secret,
    String erPassword, String object, String tree);
  
  
}
