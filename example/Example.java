/*
 * Stores two secrets for one user through the JNDI-backed SecretStore, prints them back and lists
 * the IDs in that user's store. The environment names the store class that getInstance loads, the
 * LDAP provider and its admin bind, and the user whose store is used. Each getSecret call gives a
 * new object that reads from the store itself.
 */
import com.novell.security.sso.SecretStore;

import java.util.Hashtable;
import java.util.StringTokenizer;

import javax.naming.Context;

/**
 * Writes two secrets into a user's store on the directory server at 127.0.0.1 (the port given,
 * else 10389), reads them back and enumerates the store.
 */
public class Example {
    public static void main(String[] args) throws Exception {
        Hashtable env = new Hashtable();
        env.put(SecretStore.SECRET_STORE, "com.novell.security.sso.ldap.jndi.JNDISecretStore");
        env.put(Context.INITIAL_CONTEXT_FACTORY, "com.sun.jndi.ldap.LdapCtxFactory");
        // The port comes from the first argument when one is given, otherwise 10389.
        env.put(Context.PROVIDER_URL, "ldap://127.0.0.1:" + (args.length > 0 ? args[0] : "10389"));
        env.put(Context.SECURITY_AUTHENTICATION, "simple");
        env.put(Context.SECURITY_PRINCIPAL, "cn=admin,o=Security");
        env.put(Context.SECURITY_CREDENTIALS, "secret");
        env.put(SecretStore.USER_DN, "cn=alice,o=Security");
        SecretStore store = SecretStore.getInstance(env);

        // Auto-create is on by default, so setValue first creates the ID when the store does not
        // have it yet.
        store.getSecret("mail").setValue("mail password".getBytes("UTF-8"));
        store.getSecret("web").setValue("web password".getBytes("UTF-8"));
        System.out.println("mail = " + new String(store.getSecret("mail").getValue(), "UTF-8"));
        System.out.println("web = " + new String(store.getSecret("web").getValue(), "UTF-8"));
        for (StringTokenizer ids = store.enumerateSecrets(); ids.hasMoreTokens();)
            System.out.println("secret: " + ids.nextToken());
    }
}
