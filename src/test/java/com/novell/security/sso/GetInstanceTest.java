/*
 * Checks the refusals of SecretStore.getInstance. A null table and a table without SECRET_STORE
 * give IllegalArgumentException. An unloadable class name gives ClassNotFoundException. A loadable
 * class that does not extend SecretStore gives IllegalArgumentException with "not a subclass" in
 * its message.
 */
package com.novell.security.sso;

import static org.junit.Assert.*;

import java.util.Hashtable;
import java.util.Properties;

import org.junit.Test;

public class GetInstanceTest {
    @Test(expected = IllegalArgumentException.class)
    public void noTable() throws Exception {
        SecretStore.getInstance(null);
    }

    @Test(expected = IllegalArgumentException.class)
    public void noStoreKey() throws Exception {
        SecretStore.getInstance(new Hashtable());
    }

    @Test(expected = ClassNotFoundException.class)
    public void unknownClass() throws Exception {
        Hashtable env = new Hashtable();
        env.put(SecretStore.SECRET_STORE, "no.such.Store");
        SecretStore.getInstance(env);
    }

    @Test
    public void classThatIsNoSecretStore() throws Exception {
        // Properties is a Hashtable, so it serves as the environment, and its own class name
        // serves as a real class that is no SecretStore.
        Properties env = new Properties();
        env.put(SecretStore.SECRET_STORE, "java.util.Properties");
        try {
            SecretStore.getInstance(env);
            fail();
        } catch (IllegalArgumentException e) {
            assertTrue(e.getMessage().indexOf("not a subclass") >= 0);
        }
    }
}
