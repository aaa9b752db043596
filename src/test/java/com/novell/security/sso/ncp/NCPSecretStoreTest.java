/*
 * Runs NCPSecretStore through SecretStore.getInstance, naming the store class, the user object and
 * tree T in the environment. Each test uses its own object, so their stores stay apart. Expected
 * codes are -801 for a missing secret, -832 for a wrong enhanced-protection password and -816 for
 * a wrong master password.
 */
package com.novell.security.sso.ncp;

import static org.junit.Assert.*;

import com.novell.security.sso.SSException;
import com.novell.security.sso.Secret;
import com.novell.security.sso.SecretStore;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.Hashtable;
import java.util.StringTokenizer;

import org.junit.Test;

public class NCPSecretStoreTest {
  /** The store of the object in tree T, built by getInstance on the stand-in native library. */
  static SecretStore store(String object) throws Exception {
    Hashtable env = new Hashtable();
    env.put(SecretStore.SECRET_STORE, "com.novell.security.sso.ncp.NCPSecretStore");
    env.put(SecretStore.USER_DN, object);
    env.put(SecretStore.TREE, "T");
    return SecretStore.getInstance(env);
  }

  @Test
  public void serviceInfo() throws Exception {
    SecretStore store = store("info");
    store.getSecret("a").setValue("1".getBytes());
    Secret hidden = store.getSecret("b");
    hidden.setEnhancedProtectionPassword("pw".toCharArray());
    hidden.setValue("2".getBytes());
    // Client and server both report version 0x302 and strength 3. Nothing is locked, and the
    // status has no bits set.
    assertEquals(0x302, store.getClientVersion());
    assertEquals(0x302, store.getServerVersion());
    assertEquals(3, store.getClientCryptoStrength());
    assertEquals(3, store.getServerCryptoStrength());
    assertEquals(2, store.getNumSecrets());
    assertEquals(0, store.getNumLockedSecrets());
    assertEquals(1, store.getNumHiddenSecrets());
    assertEquals(0, store.getStatus());
    // IDs "a" and "b" joined by '*', plus a closing NUL, make 4.
    assertEquals("a*b\0".length(), store.getEnumBuffLen());
    // With no master password committed, the hint is an empty array, not null.
    assertEquals(0, store.getHint().length);
  }

  @Test
  public void secretLife() throws Exception {
    SecretStore store = store("life");
    // One second of slack below the current time admits a creation time that was rounded down.
    long before = System.currentTimeMillis() - 1000;
    store.getSecret("mail").setValue("v1".getBytes());
    Secret mail = store.getSecret("mail");
    assertEquals("v1", new String(mail.getValue()));
    assertTrue(mail.getCreateTime().getTime() >= before && mail.getCreateTime().getTime() <= System.currentTimeMillis());
    assertTrue(mail.getModifyTime().getTime() >= mail.getCreateTime().getTime());
    assertTrue(mail.exists());
    mail.delete();
    assertFalse(store.getSecret("mail").exists());
    try {
      // Reading a deleted secret gives -801.
      store.getSecret("mail").getValue();
      fail();
    } catch (SSException e) {
      assertEquals(-801, e.getErrorCode());
    }
  }

  @Test
  public void enhancedProtection() throws Exception {
    SecretStore store = store("protected");
    Secret secret = store.getSecret("bank");
    secret.setEnhancedProtectionPassword("pw".toCharArray());
    secret.setValue("pin".getBytes());
    assertEquals("pin", new String(secret.getValue()));
    Secret other = store.getSecret("bank");
    // A fresh object with a wrong enhanced-protection password makes getValue fail with -832.
    other.setEnhancedProtectionPassword("bad".toCharArray());
    try {
      other.getValue();
      fail();
    } catch (SSException e) {
      assertEquals(-832, e.getErrorCode());
    }
  }

  @Test
  public void enumerate() throws Exception {
    SecretStore store = store("enum");
    String[] ids = {"SS_App:a", "plain", "SS_App:b"};
    for (int i = 0; i < ids.length; i++)
      store.getSecret(ids[i]).setValue(ids[i].getBytes());
    assertEquals(3, store.enumerateSecrets().countTokens());
    StringTokenizer apps = store.enumerateSecrets(0, "SS_App:");
    // Only IDs starting with SS_App: match. Their order isn't checked, only the prefix of the
    // first one.
    assertEquals(2, apps.countTokens());
    assertTrue(apps.nextToken().startsWith("SS_App:"));
  }

  @Test
  public void masterPassword() throws Exception {
    SecretStore store = store("master");
    store.setMasterPassword("mp".toCharArray());
    store.commitMasterPasswordChange(0, "hint".toCharArray());
    assertEquals("hint", new String(store.getHint()));
    // The no-argument unlock succeeds after setMasterPassword and the commit on this object.
    store.unlockSecretStore();
    try {
      store.unlockSecretStore(0, "bad".toCharArray());
      fail();
    } catch (SSException e) {
      assertEquals(-816, e.getErrorCode());
    }

    // a copy made by serialization keeps working on the same store
    ByteArrayOutputStream bytes = new ByteArrayOutputStream();
    new ObjectOutputStream(bytes).writeObject(store);
    SecretStore copy = (SecretStore) new ObjectInputStream(new ByteArrayInputStream(bytes.toByteArray())).readObject();
    // The copy changes the master password and hint, and then unlocks with the new password.
    copy.setMasterPassword("mp2".toCharArray());
    copy.commitMasterPasswordChange(0, "hint2".toCharArray());
    assertEquals("hint2", new String(copy.getHint()));
    copy.unlockSecretStore();
  }

  @Test
  public void removeSecretStore() throws Exception {
    SecretStore store = store("removed");
    store.getSecret("a").setValue("1".getBytes());
    store.removeSecretStore();
    // After removal the store reports no secrets and its enumeration is empty.
    assertEquals(0, store.getNumSecrets());
    assertFalse(store.enumerateSecrets().hasMoreTokens());
  }
}
