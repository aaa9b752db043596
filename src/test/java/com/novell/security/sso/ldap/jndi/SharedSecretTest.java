/*
 * Checks SharedSecret on JNDI stores. written stores an application secret with a plain entry and
 * an entry whose key begins "SS_CredSet:". Each test then reads that secret back through a fresh
 * SharedSecret object. It also checks that unreadable data and an unreachable server surface as
 * SSExceptions with a root cause.
 */
package com.novell.security.sso.ldap.jndi;

import static org.junit.Assert.*;

import com.novell.security.sso.SSException;
import com.novell.security.sso.Secret;
import com.novell.security.sso.SecretStore;
import com.novell.security.sso.SharedEntry;
import com.novell.security.sso.SharedSecret;

import java.util.Set;

import org.junit.Test;

import standin.SecretStoreDirectory;

public class SharedSecretTest extends DirectoryTestCase {
  static final String NAME = "corp:mail=1";

  /** Writes an application secret with a plain entry and a credential-set entry. */
  static SecretStore written(String user) throws Exception {
    SecretStore store = store(user);
    SharedSecret shared = new SharedSecret(store, SharedSecret.APPLICATION_TYPE, NAME);
    shared.addEntry(new SharedEntry("user", "bob"));
    shared.addEntry(new SharedEntry("SS_CredSet:corp", "x"));
    shared.setValue();
    return store;
  }

  @Test
  public void writeAndReadBack() throws Exception {
    SecretStore store = written("cn=shared,o=Security");
    SharedSecret back = new SharedSecret(store, SharedSecret.APPLICATION_TYPE, NAME);
    // The ID is the SS_App: prefix followed by the name, with ':' and '=' escaped by backslashes.
    assertEquals("SS_App:corp\\:mail\\=1", back.toString());
    assertEquals(NAME, back.getName());
    assertEquals(SharedSecret.APPLICATION_TYPE, back.getSecretType());
    assertEquals("bob", back.getEntry("user").getValue());
    assertEquals(2, back.getEntries().size());
  }

  @Test
  public void removeEntry() throws Exception {
    SecretStore store = written("cn=removing,o=Security");
    SharedSecret shared = new SharedSecret(store, SharedSecret.APPLICATION_TYPE, NAME);
    // Entries are matched by key, and the empty value need not equal the stored "bob".
    shared.removeEntry(new SharedEntry("user", ""));
    shared.setValue();
    SharedSecret back = new SharedSecret(store, SharedSecret.APPLICATION_TYPE, NAME);
    assertNull(back.getEntry("user"));
    assertEquals("x", back.getEntry("SS_CredSet:corp").getValue());
  }

  @Test
  public void credSetEntries() throws Exception {
    SecretStore store = written("cn=credsets,o=Security");
    Set sets = new SharedSecret(store, SharedSecret.APPLICATION_TYPE, NAME).getCredSetEntries();
    // Of the two entries, only the one keyed "SS_CredSet:" is counted.
    assertEquals(1, sets.size());
    assertEquals("SS_CredSet:corp", ((SharedEntry) sets.iterator().next()).getKey());
  }

  @Test
  public void handedOutByTheStore() throws Exception {
    SecretStore store = written("cn=handed,o=Security");
    store.getSecret("plain").setValue("p".getBytes());
    // Asking for a shared secret by its escaped ID returns a SharedSecret. Asking the same for a
    // plain ID throws IllegalArgumentException.
    Secret shared = store.getSecret("SS_App:corp\\:mail\\=1", true);
    assertTrue(shared instanceof SharedSecret);
    assertTrue(SharedSecret.isSharedSecret(shared));
    assertFalse(SharedSecret.isSharedSecret(store.getSecret("plain")));
    try {
      store.getSecret("plain", true);
      fail();
    } catch (IllegalArgumentException e) {
    }
    assertTrue(shared.exists());
    assertTrue(shared.getModifyTime().getTime() >= shared.getCreateTime().getTime());
    assertTrue(shared.getCreateTime().getTime() > 0);
    shared.delete();
    assertFalse(store.getSecret(shared.toString()).exists());
  }

  @Test
  public void failedReadsAreNotHidden() throws Exception {
    SecretStore store = store("cn=broken,o=Security");
    // The value is stored as UTF-16LE, and its middle line has no '='. The asserts below expect
    // reading these entries to fail.
    store.getSecret("SS_App:broken").setValue("a=1\nbad\nc=3\0".getBytes("UTF-16LE"));
    SecretStoreDirectory gone = start();
    SecretStore lost = SecretStore.getInstance(env(gone, null));
    gone.stop();
    SharedSecret[] unread = {new SharedSecret(store, SharedSecret.APPLICATION_TYPE, "broken"),
      (SharedSecret) lost.getSecret("SS_App:x", true)};
    // Both the bad data and the lost server must reach the caller from addEntry and from
    // removeEntry, as an SSException with a root cause.
    for (int i = 0; i < unread.length; i++) {
      try {
        unread[i].addEntry(new SharedEntry("d", "4"));
        fail();
      } catch (SSException e) {
        assertTrue(e.hasRoot());
      }
      try {
        unread[i].removeEntry(new SharedEntry("a", ""));
        fail();
      } catch (SSException e) {
        assertTrue(e.hasRoot());
      }
    }
  }
}
