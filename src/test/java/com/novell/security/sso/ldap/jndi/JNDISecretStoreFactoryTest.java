/*
 * Runs JNDISecretStoreFactory against the directory that DirectoryTestCase supplies. Its main
 * method prints the tree name and partition, getSecretStore opens one user's store through an LDAP
 * context, and getValidServers reports which provider URL a context reached.
 */
package com.novell.security.sso.ldap.jndi;

import static org.junit.Assert.*;

import com.novell.security.sso.SecretStore;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.util.Hashtable;

import javax.naming.Context;
import javax.naming.ldap.InitialLdapContext;

import org.junit.Test;

public class JNDISecretStoreFactoryTest extends DirectoryTestCase {
  @Test
  public void mainPrintsTreeAndPartition() throws Exception {
    Hashtable env = env(directory, null);
    String[] keys = {Context.PROVIDER_URL, Context.SECURITY_PRINCIPAL, Context.SECURITY_CREDENTIALS};
    // main reads the URL, principal and credentials from system properties, so they are copied
    // there from the environment and cleared again in finally, where later tests won't see them.
    for (int i = 0; i < keys.length; i++)
      System.setProperty(keys[i], (String) env.get(keys[i]));
    PrintStream console = System.out;
    ByteArrayOutputStream out = new ByteArrayOutputStream();
    // Standard output goes to a buffer, and finally restores it even if main throws.
    System.setOut(new PrintStream(out, true));
    try {
      JNDISecretStoreFactory.main(new String[0]);
    } finally {
      System.setOut(console);
      for (int i = 0; i < keys.length; i++)
        System.clearProperty(keys[i]);
    }
    // Carriage returns are dropped so the expected text also matches where the line separator is
    // CRLF.
    assertEquals("Tree: TEST_TREE\nPartition: o=Security\n", out.toString().replace("\r", ""));
  }

  @Test
  public void getSecretStoreReachesAUsersStore() throws Exception {
    InitialLdapContext partContext = new InitialLdapContext(env(directory, null), null);
    SecretStore store = new JNDISecretStoreFactory(partContext).getSecretStore(partContext, "cn=fact,o=Security");
    assertEquals("TEST_TREE", store.getEnvironmentProperty(SecretStore.TREE));
    store.getSecret("via factory").setValue("v".getBytes());
    assertEquals(1, store.getNumSecrets());
    // A second store object for the same DN reads the value back, which shows the write reached
    // the directory.
    assertEquals("v", new String(store("cn=fact,o=Security").getSecret("via factory").getValue()));
  }

  @Test
  public void getValidServers() throws Exception {
    Hashtable env = env(directory, null);
    String url = (String) env.get(Context.PROVIDER_URL);
    // JNDI tries the list in turn and keeps the URL it connected through
    env.put(Context.PROVIDER_URL, "ldap://127.0.0.1:1 " + url);
    String[] servers = (String[]) new JNDISecretStoreFactory().getValidServers(new InitialLdapContext(env, null));
    assertArrayEquals(new String[] {url}, servers);
  }
}
