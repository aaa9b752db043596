package com.novell.security.sso.ncp;

/**
 * Every call throws UnsatisfiedLinkError unless a native library defining these methods has been
 * loaded.
 */
public final class SSOWrap {

  static native int addSecretID(String secretID, int flags, String credentialPath, 
	 String credential2);

  public static native int getVGOData (Integer ID, byte[] bData, byte[] eData);

  static native int getServiceInfo (int maxFlags, String moduleName, String clientName,
    String serviceNames[], int diskEntries[]);

  static native String enumerateSecretIDs(int flags, String name, int maxFlags,
    String moduleName, String dataPath, Integer pageSize); 

  /**
   * Returns the secret bytes and writes extra results into auxRets. NCPSecret passes five slots.
   */
  static native byte[] readSecret(String secretID, int flags, String loginCredential,
    String loginName, String sharedID, int auxRets[]);
    
  static native int removeSecretID(String secretID, int flags, String name, 
  	String domainName);

  static native int removeSecretStore(int flags, String sourceName, String destName);

  static native int setMasterPassword(int flags, String oldPass, String newPass,
   String newHint, String oldHint);

  static native int unlockSecrets(int flags, String module, String checkCode,
   String checkPassword, String authList[]);
  
  /**
   * Callers treat any nonzero return as an error code.
   */
  static native int writeSecret(String secretID, int flags, byte[] bSecret,
    String loginCredential, String loginName, String name);
  
  
}
