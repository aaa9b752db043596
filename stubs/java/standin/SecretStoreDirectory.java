/*
 * Stand-in for the directory server that answers the secret store's LDAP extended operations,
 * which can't be had here. The in-memory LDAP server of the UnboundID LDAP SDK does the LDAP; this
 * class adds the nine operations of the secret store and keeps each user's store in memory for as
 * long as it runs. It listens on 127.0.0.1 only.
 *
 * Settings (system properties, for main): standin.port (0 = a free one, printed), standin.adminDn,
 * standin.adminPassword, standin.tree, standin.baseDns (separated by ';').
 *
 * Error codes: -810 an ID that exists already, -832 a missing or wrong enhanced-protection password,
 * -801 no such secret, -816 a wrong master password. A secret's status is 0x21 while it has an
 * enhanced-protection password, and such secrets count as hidden. The store's status carries
 * 0x4000000 once a DN other than the store's own user unlocked it.
 */
package standin;

import com.unboundid.asn1.ASN1Element;
import com.unboundid.asn1.ASN1Integer;
import com.unboundid.asn1.ASN1OctetString;
import com.unboundid.asn1.ASN1Sequence;
import com.unboundid.ldap.listener.InMemoryDirectoryServer;
import com.unboundid.ldap.listener.InMemoryDirectoryServerConfig;
import com.unboundid.ldap.listener.InMemoryExtendedOperationHandler;
import com.unboundid.ldap.listener.InMemoryListenerConfig;
import com.unboundid.ldap.listener.InMemoryRequestHandler;
import com.unboundid.ldap.sdk.Attribute;
import com.unboundid.ldap.sdk.DN;
import com.unboundid.ldap.sdk.ExtendedRequest;
import com.unboundid.ldap.sdk.ExtendedResult;
import com.unboundid.ldap.sdk.LDAPException;
import com.unboundid.ldap.sdk.ResultCode;

import java.net.InetAddress;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

public class SecretStoreDirectory extends InMemoryExtendedOperationHandler {
	public static final String PREFIX = "2.16.840.1.113719.1.148.100.";
	static final int SERVER_VERSION = 0x302;
	static final int CRYPTO_STRENGTH = 3;
	static final int ID_EXISTS = -810, BAD_ER_PASSWORD = -832, NO_SUCH_SECRET = -801, BAD_PASSWORD = -816;

	private String tree;
	private Map stores = new HashMap();
	private InMemoryDirectoryServer server;

	/** One user's store. */
	static class Store {
		TreeMap secrets = new TreeMap();
		String master;
		String hint = "";
		boolean locked;
		String unlockDn;
		int unlockTime;
	}

	/** One secret: value, times in seconds and enhanced-protection password. */
	static class Entry {
		byte[] value = new byte[0];
		String password;
		int created, accessed, modified;
	}

	/**
	 * Starts a server on 127.0.0.1 at the port (0 for a free one) with one admin DN and password,
	 * a tree name that its root entry answers and the base DNs it serves.
	 */
	public static SecretStoreDirectory start(int port, String adminDn, String adminPassword, String tree, String[] baseDns)
			throws Exception {
		SecretStoreDirectory handler = new SecretStoreDirectory();
		handler.tree = tree;
		InMemoryDirectoryServerConfig config = new InMemoryDirectoryServerConfig(baseDns);
		config.setSchema(null);
		config.addAdditionalBindCredentials(adminDn, adminPassword);
		config.setCustomRootDSEAttributes(Arrays.asList(new Attribute[] {new Attribute("directoryTreeName", tree)}));
		config.setListenerConfigs(InMemoryListenerConfig.createLDAPConfig("ldap", InetAddress.getByName("127.0.0.1"), port, null));
		config.addExtendedOperationHandler(handler);
		handler.server = new InMemoryDirectoryServer(config);
		handler.server.startListening();
		return handler;
	}

	public int getPort() {
		return server.getListenPort();
	}

	public void stop() {
		server.shutDown(true);
	}

	/**
	 * Locks the user's store, as the directory does when an administrator resets the user's
	 * password; unlocking it takes the master password.
	 */
	public synchronized void lock(String userDn) {
		store(userDn).locked = true;
	}

	public String getExtendedOperationHandlerName() {
		return "secret store";
	}

	public List getSupportedExtendedRequestOIDs() {
		List oids = new ArrayList();
		for (int op = 1; op <= 17; op += 2)
			oids.add(PREFIX + op);
		return oids;
	}

	public synchronized ExtendedResult processExtendedOperation(InMemoryRequestHandler handler, int messageID,
			ExtendedRequest request) {
		int op = Integer.parseInt(request.getOID().substring(PREFIX.length()));
		List reply = new ArrayList();
		try {
			ASN1Element[] in = ASN1Sequence.decodeAsSequence(request.getValue().getValue()).elements();
			String bound = handler.getAuthenticatedDN().toString();
			String user = text(in[2]).length() > 0 ? text(in[2]) : bound;
			Store store = store(user);
			int now = (int) (System.currentTimeMillis() / 1000);
			Entry entry = in.length > 3 ? (Entry) store.secrets.get(text(in[3])) : null;
			int error = 0;
			switch (op) {
				case 1:
					int hidden = 0;
					StringBuffer ids = new StringBuffer();
					for (Iterator i = store.secrets.values().iterator(); i.hasNext();)
						if (((Entry) i.next()).password != null)
							hidden++;
					for (Iterator i = store.secrets.keySet().iterator(); i.hasNext();)
						ids.append(ids.length() > 0 ? "*" : "").append(i.next());
					reply.add(new ASN1Integer(SERVER_VERSION));
					reply.add(new ASN1Integer(store.locked ? store.secrets.size() : 0));
					reply.add(new ASN1Integer(store.secrets.size()));
					reply.add(new ASN1Integer(store.unlockDn != null ? 0x4000000 : 0));
					reply.add(new ASN1Integer((ids + "\0").getBytes("UTF-8").length));
					reply.add(new ASN1Integer(CRYPTO_STRENGTH));
					reply.add(string(tree));
					reply.add(string(store.hint));
					if (store.unlockDn != null) {
						reply.add(new ASN1Integer(store.unlockTime));
						reply.add(string(store.unlockDn));
					}
					reply.add(new ASN1Integer(hidden));
					break;
				case 3:
					byte[] value = new byte[0];
					if (entry == null) {
						error = NO_SUCH_SECRET;
						entry = new Entry();
					} else if (entry.password != null && (in.length < 5 || !entry.password.equals(text(in[4])))) {
						error = BAD_ER_PASSWORD;
					} else {
						entry.accessed = now;
						value = entry.value;
					}
					reply.add(new ASN1OctetString(value));
					reply.add(new ASN1Integer(entry.password != null ? 0x21 : 0));
					reply.add(new ASN1Integer(entry.created));
					reply.add(new ASN1Integer(entry.accessed));
					reply.add(new ASN1Integer(entry.modified));
					break;
				case 5:
					if (entry == null) {
						error = NO_SUCH_SECRET;
					} else {
						entry.value = in[4].getValue();
						entry.password = in.length > 5 ? text(in[5]) : null;
						entry.modified = now;
					}
					break;
				case 7:
					if (entry != null) {
						error = ID_EXISTS;
					} else {
						entry = new Entry();
						entry.created = entry.accessed = entry.modified = now;
						store.secrets.put(text(in[3]), entry);
					}
					break;
				case 9:
					if (store.secrets.remove(text(in[3])) == null)
						error = NO_SUCH_SECRET;
					break;
				case 11:
					stores.remove(key(user));
					break;
				case 13:
					String filter = text(in[3]);
					StringBuffer found = new StringBuffer();
					int count = 0;
					for (Iterator i = store.secrets.keySet().iterator(); i.hasNext();) {
						String id = (String) i.next();
						if (filter.equals("*") || id.startsWith(filter)) {
							found.append(count++ > 0 ? "*" : "").append(id);
						}
					}
					reply.add(new ASN1Integer(count));
					reply.add(string(found.toString()));
					break;
				case 15:
					if (store.master == null || !store.master.equals(text(in[3]))) {
						error = BAD_PASSWORD;
					} else {
						store.locked = false;
						if (!key(bound).equals(key(user))) {
							store.unlockDn = bound;
							store.unlockTime = now;
						}
					}
					break;
				case 17:
					store.master = text(in[3]);
					store.hint = text(in[4]);
					break;
			}
			reply.add(0, new ASN1Integer(error));
		} catch (Exception e) {
			return new ExtendedResult(messageID, ResultCode.PROTOCOL_ERROR, e.toString(), null, null, null, null, null);
		}
		return new ExtendedResult(messageID, ResultCode.SUCCESS, null, null, null, PREFIX + (op + 1),
				new ASN1OctetString(new ASN1Sequence(reply).encode()), null);
	}

	private Store store(String userDn) {
		Store store = (Store) stores.get(key(userDn));
		if (store == null) {
			store = new Store();
			stores.put(key(userDn), store);
		}
		return store;
	}

	/** The DN in normalized form, so that spellings of one DN find one store. */
	private static String key(String dn) {
		try {
			return DN.normalize(dn);
		} catch (LDAPException e) {
			return dn;
		}
	}

	/** A NUL-terminated UTF-8 string of the protocol, without its NUL. */
	private static String text(ASN1Element element) throws Exception {
		String s = new String(element.getValue(), "UTF-8");
		return s.endsWith("\0") ? s.substring(0, s.length() - 1) : s;
	}

	private static ASN1OctetString string(String s) {
		return new ASN1OctetString(s + "\0");
	}

	public static void main(String[] args) throws Exception {
		SecretStoreDirectory directory = start(Integer.getInteger("standin.port", 10389).intValue(),
				System.getProperty("standin.adminDn", "cn=admin,o=Security"),
				System.getProperty("standin.adminPassword", "secret"),
				System.getProperty("standin.tree", "SECURITY_TREE"),
				System.getProperty("standin.baseDns", "o=Security;o=Example").split(";"));
		System.out.println("Stand-in directory server listening on 127.0.0.1:" + directory.getPort());
		Thread.currentThread().join();
	}
}
