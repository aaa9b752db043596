/*
 * Each operation on one secret is sent as an LDAP extended operation. create0, delete0, read0 and
 * write0 each build a BER request from the tree name and secret id, wrap its ID and encoded bytes
 * in a JNDISecretStore.InternalRequest, and send it through ctx.extendedOperation. They then
 * decode the InternalResponse and turn a nonzero error code into an SSException; NamingExceptions
 * are mapped through JNDISecretStore.checkException. Every method is synchronized on the instance,
 * so the inherited state fields (exists, isChanged, status, times, secret) change together. ctx is
 * transient and is not serialized with the rest.
 */
package com.novell.security.sso.ldap.jndi;

import com.novell.security.sso.SSException;
import com.novell.security.sso.Secret;
import com.novell.security.sso.ldap.ber.AddRequest;
import com.novell.security.sso.ldap.ber.ReadRequest;
import com.novell.security.sso.ldap.ber.ReadResponse;
import com.novell.security.sso.ldap.ber.RemSecRequest;
import com.novell.security.sso.ldap.ber.SSExtension;
import com.novell.security.sso.ldap.ber.SSResponse;
import com.novell.security.sso.ldap.ber.WriteRequest;

import java.util.Arrays;

import javax.naming.NamingException;
import javax.naming.ldap.LdapContext;

public final class JNDISecret extends Secret {
  static final long serialVersionUID = 801816044916957686L;
  private String name;
  transient private LdapContext ctx;

  /**
   * The empty buffer makes read0 and write0 send a zero-length char array.
   */
  JNDISecret(LdapContext ctx, String tree, String id) {
    this.ctx = ctx;
    this.name = tree;
    this.id = id;
    erPassword = new StringBuffer();
  }

  /**
   * Keeps the caller's buffer itself, so later edits to erKey are seen by read0 and write0; bits 1
   * and 0x20 are also set in ssFlags.
   */
  JNDISecret(LdapContext ctx, String tree, String id, StringBuffer erKey) {
    this.ctx = ctx;
    this.name = tree;
    this.id = id;
    erPassword = erKey;
    ssFlags = ssFlags | 1;
    ssFlags = ssFlags | 0x20;
  }

  protected synchronized void create0(int flags) throws SSException {
    try {
      SSExtension req = new AddRequest(flags, name, id);
      
      // put into JNDI
      JNDISecretStore.InternalRequest internalReq = 
       new JNDISecretStore.InternalRequest(req.getID(), req.getEncodedValue());
      JNDISecretStore.InternalResponse internalRes = 
       (JNDISecretStore.InternalResponse)ctx.extendedOperation(internalReq);

      // pass onto Response
      SSResponse res = new SSResponse(internalRes.getID(), 
       internalRes.getEncodedValue());

      if (res.getErrorCode()!= 0)
        throw new SSException(res.getErrorCode());
      isChanged = true;
    } catch (NullPointerException n) {
      throw new SSException(n);
    } catch (NamingException ex) {
      throw new SSException(JNDISecretStore.checkException(ex));
    }
  }

  protected synchronized void delete0(int flags) throws SSException {
    try {
      SSExtension req = new RemSecRequest(flags, name, id);

      // put into JNDI
      JNDISecretStore.InternalRequest internalReq = 
       new JNDISecretStore.InternalRequest(req.getID(), req.getEncodedValue());
      JNDISecretStore.InternalResponse internalRes = 
       (JNDISecretStore.InternalResponse)ctx.extendedOperation(internalReq);

      // pass onto Response
      SSResponse res = new SSResponse(internalRes.getID(), 
       internalRes.getEncodedValue());

      if (res.getErrorCode() != 0)
        throw new SSException(res.getErrorCode());
      // Only a successful removal clears exists; a thrown error leaves it as it was.
      isChanged = true; exists = false;
    } catch (NullPointerException n) {
      throw new SSException(n);
    } catch (NamingException ex) {
      throw new SSException(JNDISecretStore.checkException(ex));
    }
  }
  
  /**
   * initialized is set before the request, so it stays true even when the read throws.
   */
  protected synchronized void read0(int flags) throws SSException {	  
    initialized = true;
    // Copies the buffer into an array that the finally block can overwrite with spaces whatever
    // the outcome.
    char [] erPasswd = new char[erPassword.length()];
    if (erPasswd.length > 0)
      erPassword.getChars(0, erPassword.length(), erPasswd, 0);
    try {
    	SSExtension req = new ReadRequest(flags, name, id, erPasswd);
        // put into JNDI
        JNDISecretStore.InternalRequest internalReq = 
          new JNDISecretStore.InternalRequest(req.getID(), req.getEncodedValue());
        JNDISecretStore.InternalResponse internalRes = 
          (JNDISecretStore.InternalResponse)ctx.extendedOperation(internalReq);

        // pass onto ReadResponse
        ReadResponse res = new ReadResponse(internalRes.getEncodedValue());

        // Status and times are stored before the error check, so a failed read still updates them.
        status = res.getStatFlags();
        accTime = res.getAccessedTime();
        crtTime = res.getCreatedTime();
        modTime = res.getModifiedTime();
        isChanged = false;
        
        int  errorCode = res.getErrorCode();
        if (errorCode != 0) {
        	// Decides exists separately from the next switch; for example -810 marks the secret as
        	// existing but is still thrown below, while -804 marks it absent but its value is
        	// still loaded.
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
              	// Recorded instead of thrown, so the value below is still stored and the error
              	// surfaces later through getValueException.
              	getValueException = new SSException(errorCode);
              	break;
              default:
              	throw new SSException(errorCode);
            }
        } else exists = true;
        //read the readResponse and populate internal data
        Arrays.fill(secret, (byte)0);
        secret = res.getSecretValue();
    } catch (NamingException ex) {
      throw new SSException(JNDISecretStore.checkException(ex));
    } finally {
      Arrays.fill(erPasswd, (char)' ');
    }
  }
  
  protected synchronized void write0(byte[] value, int flags) throws SSException {
    char [] erPasswd = new char[erPassword.length()];
    if (erPasswd.length > 0) erPassword.getChars(0, erPassword.length(), erPasswd, 0);
    try {      
      SSExtension req = new WriteRequest(flags, name, id, value, erPasswd);
      
      // put into JNDI
      JNDISecretStore.InternalRequest internalReq =
             new JNDISecretStore.InternalRequest(req.getID(), req.getEncodedValue());
      JNDISecretStore.InternalResponse internalRes = 
              (JNDISecretStore.InternalResponse)ctx.extendedOperation(internalReq);

      // pass onto Response
      SSResponse res = new SSResponse(internalRes.getID(), internalRes.getEncodedValue());    

      if (res.getErrorCode() != 0)
        throw new SSException(res.getErrorCode());
    } catch (NullPointerException n) {
      throw new SSException(n);
    } catch (NamingException ex) {
      throw new SSException(JNDISecretStore.checkException(ex));      
    } finally {
      Arrays.fill(erPasswd, (char)' ');
    }
    // Reached only when no exception was thrown, so a failed write leaves isChanged unchanged.
    isChanged = true;      
  }
}
