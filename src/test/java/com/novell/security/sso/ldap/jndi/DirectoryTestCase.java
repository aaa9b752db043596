package com.novell.security.sso.ldap.jndi;

import com.novell.security.sso.SecretStore;

import java.util.Hashtable;

import javax.naming.Context;

import org.junit.AfterClass;
import org.junit.BeforeClass;

import standin.SecretStoreDirectory;

/**
 * Starts the stand-in directory server on a free port for the tests of a class, and builds the
 * environment a program hands to SecretStore.getInstance.
 */
public abstract class DirectoryTestCase {
  static final String ADMIN = "cn=admin,o=Security";
  static SecretStoreDirectory directory;

  @BeforeClass
  public static void startDirectory() throws Exception {
    directory = start();
  }

  @AfterClass
  public static void stopDirectory() {
    directory.stop();
  }

  static SecretStoreDirectory start() throws Exception {
    return SecretStoreDirectory.start(0, ADMIN, "secret", "TEST_TREE", new String[] {"o=Security", "o=Example"});
  }

  static Hashtable env(SecretStoreDirectory server, String userDn) {
    Hashtable env = new Hashtable();
    env.put(SecretStore.SECRET_STORE, "com.novell.security.sso.ldap.jndi.JNDISecretStore");
    env.put(Context.INITIAL_CONTEXT_FACTORY, "com.sun.jndi.ldap.LdapCtxFactory");
    env.put(Context.PROVIDER_URL, "ldap://127.0.0.1:" + server.getPort());
    env.put(Context.SECURITY_AUTHENTICATION, "simple");
    env.put(Context.SECURITY_PRINCIPAL, ADMIN);
    env.put(Context.SECURITY_CREDENTIALS, "secret");
    if (userDn != null)
      env.put(SecretStore.USER_DN, userDn);
    return env;
  }

  /** The store of the given user on the stand-in, built by getInstance. */
  static SecretStore store(String userDn) throws Exception {
    return SecretStore.getInstance(env(directory, userDn));
  }
}
