/*
 * Reads the directory's root entry to learn the tree name and naming contexts (partitions), then
 * builds JNDISecretStore instances from a Hashtable environment. treeName is only filled by
 * refresh, which setRootContext or the one-argument constructor calls. After the no-argument
 * constructor, getSecretStore puts a null tree into a Hashtable, which throws
 * NullPointerException. getValidServers and getPartitionName read the context's provider URL and
 * the cached partitions respectively.
 */
package com.novell.security.sso.ldap.jndi;

import com.novell.security.sso.SecretStore;

import java.util.Hashtable;
import java.util.StringTokenizer;

import javax.naming.Context;
import javax.naming.NamingException;
import javax.naming.directory.Attribute;
import javax.naming.directory.Attributes;
import javax.naming.ldap.InitialLdapContext;
import javax.naming.ldap.LdapContext;

public class JNDISecretStoreFactory {
  protected LdapContext    rootContext;
  protected String    treeName;
  protected String [] partitions;

  public JNDISecretStoreFactory () {
  }

  public JNDISecretStoreFactory (LdapContext rootContext) throws NamingException {
    setRootContext(rootContext);
  }

  public void setRootContext (LdapContext rootContext) throws NamingException {
    this.rootContext = rootContext;
    refresh();
  }

  /**
   * Returns the store, on partContext, of the user whose DN the hint gives; a null hint means the
   * bound user's own store.
   */
  public SecretStore getSecretStore(LdapContext partContext, Object hint)
  throws NamingException {
    // The environment carries the partition context, the cached tree name and, optionally, the
    // target user's DN.
    Hashtable env = new Hashtable();
    env.put(SecretStore.HANDLE, partContext);
    env.put(SecretStore.TREE, treeName);
    if (hint != null)
      env.put(SecretStore.USER_DN, hint.toString());
    return new JNDISecretStore(env);
  } 

  /**
   * Returns, as a String[], the LDAP URLs that partContext is connected through.
   */
  public Object getValidServers(LdapContext partContext)
  throws NamingException {
    Object url = partContext.getEnvironment().get(Context.PROVIDER_URL);
    StringTokenizer urls = new StringTokenizer((url == null) ? "" : url.toString(), " ");
    String [] servers = new String [urls.countTokens()];
    for (int i = 0; i < servers.length; i++)
      servers[i] = urls.nextToken();
    return servers;
  }

  public void refresh() throws NamingException {
    // The empty name addresses the server's root entry, where directoryTreeName and namingContexts
    // are read.
    Attributes attrs = rootContext.getAttributes("");
    treeName = attrs.get("directoryTreeName").get().toString();
    Attribute attr = attrs.get("namingContexts");
    partitions = new String [attr.size()];
    for (int i = 0; i < attr.size(); i++) {
      String s = attr.get(i).toString().trim();
      // A blank value leaves its slot in partitions null.
      if (s.length() > 0)
        partitions[i] = s;
    }
  }

  // returns the partition sharing the longest common suffix with the given name
  private String getPartitionName (String dn) throws NamingException {
    String name = dn.trim();
    int numEqual = 0, count = 0, best = 0; 
    for (int i = 0; i < partitions.length; i++) {
      // Only partitions that occur somewhere within the name are scored.
      if (name.indexOf(partitions[i]) >= 0) {
        count = 0; int a = name.length() - 1;
        // Walks both strings backward from their last characters and counts matches until the
        // first difference; "cn=a,o=Security" against "o=Security" counts 10.
        for (int j = (partitions[i].length()-1); j >= 0 && a >= 0; j--) { 
          if ((partitions[i].charAt(j)) != name.charAt(a--)) break; count++; };
        // The strict comparison keeps the earlier partition when two have equal scores.
        if (count > numEqual) { 
          numEqual = count; best = i; 
        }
      }
    }
    // No partition with a matching suffix yields an empty string rather than null.
    if (numEqual == 0)
      return "";
    else
      return partitions[best];
    }

  /**
   * Connects using system properties, falling back to built-in defaults, then prints the tree name
   * and the partition chosen for "o=Security".
   */
  public static void main (String args[]) throws Exception {
    Hashtable props = new Hashtable();
    props.put("java.naming.factory.initial", System.getProperty("java.naming.factory.initial", "com.sun.jndi.ldap.LdapCtxFactory"));
    props.put("java.naming.provider.url", System.getProperty("java.naming.provider.url", "ldap://203.0.113.12:389"));
    props.put("java.naming.security.principal", System.getProperty("java.naming.security.principal", "cn=admin,o=example"));
    props.put("java.naming.security.credentials", System.getProperty("java.naming.security.credentials", "<PASSWORD>"));
    props.put("java.naming.security.authentication", System.getProperty("java.naming.security.authentication", "simple"));
    InitialLdapContext rootContext = new InitialLdapContext(props, null);
    JNDISecretStoreFactory secretStoreFactory = new JNDISecretStoreFactory(rootContext);
    String partition = secretStoreFactory.getPartitionName("o=Security");
    System.out.println("Tree: " + secretStoreFactory.treeName);
    System.out.println("Partition: " + partition);
  }
}
