/*
 * Checks sync and update between two JNDI stores. sync carries the newer value of an ID both
 * stores hold in either direction, while update takes the other store's value. An ID the other
 * store lacks ends in -801, with a message ending in that ID, and a connection failure stops at
 * the first ID.
 */
package com.novell.security.sso.ldap.jndi;

import static org.junit.Assert.*;

import com.novell.security.sso.SSException;
import com.novell.security.sso.SecretStore;

import org.junit.Test;

import standin.SecretStoreDirectory;

public class SyncTest extends DirectoryTestCase {
  static void put(SecretStore store, String id, String value) throws Exception {
    store.getSecret(id).setValue(value.getBytes());
  }

  static String get(SecretStore store, String id) throws Exception {
    return new String(store.getSecret(id).getValue());
  }

  @Test
  public void sync() throws Exception {
    SecretStore mine = store("cn=syncMine,o=Security");
    SecretStore other = store("cn=syncOther,o=Security");
    put(mine, "both", "old");
    // Modify times come in whole seconds, so the pause makes the second write strictly newer.
    Thread.sleep(1100);
    put(other, "both", "new");
    // One ID was carried over: the other store's newer value replaced this one's.
    assertEquals(1, mine.sync(other));
    assertEquals("new", get(mine, "both"));

    // this store's value is newer now; an ID the other store lacks is processed first
    Thread.sleep(1100);
    put(mine, "both", "newest");
    put(mine, "another", "x");
    try {
      mine.sync(other);
      fail();
    } catch (SSException e) {
      assertEquals(-801, e.getErrorCode());
      assertTrue(e.getMessage().endsWith(" another"));
    }
    // "both" still reached the other store, so the -801 for "another" did not stop the remaining
    // ID.
    assertEquals("newest", get(other, "both"));
  }

  @Test
  public void update() throws Exception {
    SecretStore mine = store("cn=updateMine,o=Security");
    SecretStore other = store("cn=updateOther,o=Security");
    put(mine, "amissing", "a");
    put(mine, "x", "mine");
    put(other, "x", "theirs");
    try {
      mine.update(other);
      fail();
    } catch (SSException e) {
      assertEquals(-801, e.getErrorCode());
      assertTrue(e.getMessage().endsWith(" amissing"));
    }
    // update took the other store's value for x regardless of its age, despite the failure on
    // "amissing".
    assertEquals("theirs", get(mine, "x"));
  }

  @Test
  public void rootFailureStopsAtOnce() throws Exception {
    SecretStore mine = store("cn=rootMine,o=Security");
    put(mine, "a1", "1");
    put(mine, "a2", "2");
    SecretStoreDirectory gone = start();
    SecretStore other = SecretStore.getInstance(env(gone, null));
    gone.stop();
    try {
      mine.update(other);
      fail();
    } catch (SSException e) {
      assertTrue(e.hasRoot());
      // The message is the first ID, a1, so processing stopped before a2.
      assertEquals("a1", e.getMessage());
    }
    try {
      mine.sync(other);
      fail();
    } catch (SSException e) {
      assertTrue(e.hasRoot());
    }
  }
}
