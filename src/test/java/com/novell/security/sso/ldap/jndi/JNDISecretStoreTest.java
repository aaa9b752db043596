/*
 * Exercises JNDISecretStore against a SecretStoreDirectory, with a separate user DN in each test
 * so their stores never meet. The expected numbers are the directory's replies: -801 no such
 * secret, -810 duplicate ID, -832 bad enhanced-protection password, status 0x21 for a protected
 * secret, and the 0x4000000 store status bit once a DN other than the store's user has unlocked
 * it. Failures reported by the directory carry no root cause, and failures to reach it do.
 */
package com.novell.security.sso.ldap.jndi;

import static org.junit.Assert.*;

import com.novell.security.sso.SSException;
import com.novell.security.sso.SSPermission;
import com.novell.security.sso.Secret;
import com.novell.security.sso.SecretStore;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.security.Permission;
import java.util.Hashtable;
import java.util.StringTokenizer;

import org.junit.Test;

import standin.SecretStoreDirectory;

public class JNDISecretStoreTest extends DirectoryTestCase {
  static long now() {
    return System.currentTimeMillis();
  }

  @Test
  public void serviceInfo() throws Exception {
    String user = "cn=info,o=Security";
    SecretStore store = store(user);
    store.getSecret("a").setValue("1".getBytes());
    Secret hidden = store.getSecret("b");
    hidden.setEnhancedProtectionPassword("pw".toCharArray());
    hidden.setValue("2".getBytes());
    store.setMasterPassword("mp".toCharArray());
    store.commitMasterPasswordChange(0, "my hint".toCharArray());
    // While the store is locked, the service info counts both secrets as locked, and the status
    // bit stays clear because nobody has unlocked the store yet.
    directory.lock(user);
    store.getServiceInfo();
    assertEquals(2, store.getNumLockedSecrets());
    assertEquals(0, store.getStatus() & 0x4000000);
    // The unlock takes the master password set above. The connection is bound as a DN other than
    // the store's user, so the directory records that DN and the time.
    store.unlockSecretStore();
    long unlocked = now();

    // 770 is 0x302 in decimal, so client and server report the same version.
    assertEquals(770, store.getClientVersion());
    assertEquals(0x302, store.getServerVersion());
    assertEquals(3, store.getServerCryptoStrength());
    assertEquals(3, store.getClientCryptoStrength());
    assertEquals(2, store.getNumSecrets());
    assertEquals(0, store.getNumLockedSecrets());
    assertEquals(1, store.getNumHiddenSecrets());
    assertEquals(0x4000000, store.getStatus() & 0x4000000);
    // The enumeration buffer holds the IDs joined by '*' plus a closing NUL, so "a", "b" give 4.
    assertEquals("a*b\0".length(), store.getEnumBuffLen());
    assertEquals("my hint", new String(store.getHint()));
    assertEquals(ADMIN, store.getLastAdminUnlockDn());
    // The directory keeps times in whole seconds, so the tolerance covers truncation as well as
    // delay.
    assertTrue(Math.abs(store.getLastAdminUnlockTime().getTime() - unlocked) < 2000);
  }

  @Test
  public void secretLife() throws Exception {
    SecretStore store = store("cn=life,o=Security");
    // One second is taken off because creation times come back in whole seconds and can fall
    // before the current millisecond.
    long before = now() - 1000;
    store.getSecret("mail").setValue("v1".getBytes());
    store.getSecret("web").setValue("w".getBytes());
    Secret mail = store.getSecret("mail");
    assertEquals("v1", new String(mail.getValue()));
    assertEquals(0, mail.getStatus());
    assertTrue(mail.getCreateTime().getTime() >= before && mail.getCreateTime().getTime() <= now());
    assertTrue(mail.getModifyTime().getTime() >= mail.getCreateTime().getTime());
    assertTrue(mail.exists());
    mail.delete();
    assertFalse(store.getSecret("mail").exists());
    assertEquals("w", new String(store.getSecret("web").getValue()));
    Secret made = store.getSecret("made");
    made.create();
    assertTrue(store.getSecret("made").exists());
  }

  @Test
  public void enhancedProtection() throws Exception {
    SecretStore store = store("cn=protected,o=Security");
    Secret secret = store.getSecret("bank");
    secret.setEnhancedProtectionPassword("pw".toCharArray());
    secret.setValue("pin".getBytes());
    Secret withPassword = store.getSecret("bank");
    withPassword.setEnhancedProtectionPassword("pw".toCharArray());
    assertEquals("pin", new String(withPassword.getValue()));
    assertEquals(0x21, withPassword.getStatus());

    // A null entry means no enhanced-protection password is set at all. A wrong password and no
    // password both give -832.
    String[] wrong = {null, "bad"};
    for (int i = 0; i < wrong.length; i++) {
      Secret other = store.getSecret("bank");
      if (wrong[i] != null)
        other.setEnhancedProtectionPassword(wrong[i].toCharArray());
      // read doesn't throw here: the secret still exists, and the password error surfaces only
      // from getValue.
      other.read();
      assertTrue(other.exists());
      try {
        other.getValue();
        fail();
      } catch (SSException e) {
        assertEquals(-832, e.getErrorCode());
      }
    }
  }

  @Test
  public void enumerateAndGetSecrets() throws Exception {
    SecretStore store = store("cn=enum,o=Security");
    String[] ids = {"SS_App:a", "SS_App:b", "plain"};
    for (int i = 0; i < ids.length; i++)
      store.getSecret(ids[i]).setValue(ids[i].getBytes());
    StringTokenizer all = store.enumerateSecrets();
    assertEquals(3, all.countTokens());
    // The filter matches by prefix, and IDs come back sorted, so the two SS_App IDs arrive in
    // order and "plain" is left out.
    StringTokenizer apps = store.enumerateSecrets(0, "SS_App:");
    assertEquals("SS_App:a", apps.nextToken());
    assertEquals("SS_App:b", apps.nextToken());
    assertFalse(apps.hasMoreTokens());
    boolean[] values = {true, false};
    for (int v = 0; v < 2; v++) {
      // With either setting of the last argument, the second secret's value still reads as its own
      // ID.
      Secret[] secrets = store.getSecrets(0, "SS_App:", 1024, values[v]);
      assertEquals(2, secrets.length);
      assertEquals("SS_App:b", new String(secrets[1].getValue()));
    }
  }

  @Test
  public void masterPassword() throws Exception {
    SecretStore store = store("cn=master,o=Security");
    store.setMasterPassword("mp".toCharArray());
    store.commitMasterPasswordChange(0, "hint".toCharArray());
    assertEquals("hint", new String(store.getHint()));
    store.unlockSecretStore();
    // After unsetMasterPassword, only the unlock that passes the password works. The no-argument
    // form throws IllegalArgumentException.
    store.unsetMasterPassword();
    store.unlockSecretStore(0, "mp".toCharArray());
    try {
      store.unlockSecretStore(0, "bad".toCharArray());
      fail();
    } catch (SSException e) {
      // The directory itself refuses the wrong password, so the exception has no root cause.
      assertFalse(e.hasRoot());
    }
    try {
      store.unlockSecretStore();
      fail();
    } catch (IllegalArgumentException e) {
    }
  }

  @Test
  public void removeSecretStore() throws Exception {
    SecretStore store = store("cn=removed,o=Security");
    store.getSecret("a").setValue("1".getBytes());
    assertEquals(1, store.getNumSecrets());
    store.removeSecretStore();
    // Removal drops the whole store, and the next query finds an empty store for the same DN.
    assertEquals(0, store.getNumSecrets());
    assertFalse(store.enumerateSecrets().hasMoreTokens());
  }

  @Test
  public void errors() throws Exception {
    SecretStore store = store("cn=errors,o=Security");
    Secret missing = store.getSecret("missing");
    try {
      missing.getValue();
      fail();
    } catch (SSException e) {
      assertEquals(-801, e.getErrorCode());
      assertFalse(e.hasRoot());
    }
    assertFalse(missing.exists());
    store.getSecret("dup").create();
    try {
      store.getSecret("dup").create();
      fail();
    } catch (SSException e) {
      assertEquals(-810, e.getErrorCode());
    }

    // The store is obtained while this server runs and used after it stops, so the call fails on
    // the connection and keeps that failure as the root cause.
    SecretStoreDirectory gone = start();
    SecretStore lost = SecretStore.getInstance(env(gone, null));
    gone.stop();
    try {
      lost.getServiceInfo();
      fail();
    } catch (SSException e) {
      assertTrue(e.hasRoot());
    }
  }

  @Test
  public void copiedSecretReachesNoServer() throws Exception {
    ByteArrayOutputStream bytes = new ByteArrayOutputStream();
    new ObjectOutputStream(bytes).writeObject(store("cn=copied,o=Security").getSecret("copied"));
    Secret copy = (Secret) new ObjectInputStream(new ByteArrayInputStream(bytes.toByteArray())).readObject();
    copy.setAutoCreateIDPolicy(false);
    // After serialization, create, setValue and delete each fail on the copy with an exception
    // that has a root cause.
    for (int op = 0; op < 3; op++) {
      try {
        if (op == 0)
          copy.create();
        else if (op == 1)
          copy.setValue("v".getBytes());
        else
          copy.delete();
        fail();
      } catch (SSException e) {
        assertTrue(e.hasRoot());
      }
    }
  }

  @Test
  public void choosingTheStore() throws Exception {
    Hashtable env = env(directory, "cn=chosen,o=Security");
    // Naming the LDAP store class still yields a JNDISecretStore.
    env.put(SecretStore.SECRET_STORE, "com.novell.security.sso.ldap.LdapSecretStore");
    SecretStore store = SecretStore.getInstance(env);
    assertTrue(store instanceof JNDISecretStore);
    // The manager refuses only SSPermission("admin"). Counting secrets still works, while removing
    // the store throws SecurityException. finally removes the manager so later tests run without
    // it.
    System.setSecurityManager(new SecurityManager() {
      public void checkPermission(Permission perm) {
        if (perm.equals(new SSPermission("admin")))
          throw new SecurityException("no admin");
      }
    });
    try {
      assertEquals(0, store.getNumSecrets());
      try {
        store.removeSecretStore();
        fail();
      } catch (SecurityException e) {
      }
    } finally {
      System.setSecurityManager(null);
    }
  }
}
