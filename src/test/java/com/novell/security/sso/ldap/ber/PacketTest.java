/*
 * Checks the BER layout of each request by decoding it again with LBERDecoder. It also builds
 * replies with encode and parses them with the response classes. Every request starts with the
 * client version 770, the flags with 0x10 added, and the user DN ending in NUL. The operation's
 * OID is the common prefix plus the operation number. Strings in requests and replies carry a
 * trailing NUL that the response classes strip.
 */
package com.novell.security.sso.ldap.ber;

import static org.junit.Assert.*;

import com.novell.ldap.asn1.ASN1Integer;
import com.novell.ldap.asn1.ASN1Object;
import com.novell.ldap.asn1.ASN1OctetString;
import com.novell.ldap.asn1.ASN1Sequence;
import com.novell.ldap.asn1.LBERDecoder;
import com.novell.ldap.asn1.LBEREncoder;
import com.novell.security.sso.SSException;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;

import org.junit.Test;

public class PacketTest {
	private static final String OID = "2.16.840.1.113719.1.148.100.";

	static ASN1Sequence decode(SSExtension req) throws Exception {
		return (ASN1Sequence) new LBERDecoder().decode(new ByteArrayInputStream(req.getEncodedValue()));
	}

	/**
	 * Reads element i as an octet string decoded as UTF-8.
	 */
	static String str(ASN1Sequence seq, int i) throws Exception {
		return new String(((ASN1OctetString) seq.get(i)).getContent(), "UTF-8");
	}

	/**
	 * Integers become ASN1Integer and Strings become UTF-8 octet strings. Any other ASN1Object is
	 * added as it is, so tests can put an element of an unexpected type into a reply.
	 */
	static byte[] encode(Object[] items) throws Exception {
		ASN1Sequence seq = new ASN1Sequence();
		for (int i = 0; i < items.length; i++)
			seq.add(items[i] instanceof Integer ? (ASN1Object) new ASN1Integer(((Integer) items[i]).intValue())
					: items[i] instanceof String ? new ASN1OctetString(((String) items[i]).getBytes("UTF-8")) : (ASN1Object) items[i]);
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		seq.encode(new LBEREncoder(), out);
		return out.toByteArray();
	}

	/** Checks the header every request carries and returns the decoded sequence. */
	static ASN1Sequence header(SSExtension req, String op, int flags, int size) throws Exception {
		assertEquals(OID + op, req.getID());
		ASN1Sequence seq = decode(req);
		assertEquals(size, seq.size());
		assertEquals(770, ((ASN1Integer) seq.get(0)).getInt());
		// The flags come back with 0x10 set: for example, flags 2 are expected as 0x12.
		assertEquals(flags | 0x10, ((ASN1Integer) seq.get(1)).getInt());
		assertEquals("cn=u,o=T\0", str(seq, 2));
		return seq;
	}

	@Test
	public void requestsDecodeAgain() throws Exception {
		// The info request carries only the three header elements.
		header(new SSRequest(OID + "1", 0, "cn=u,o=T"), "1", 0, 3);
		assertEquals("id\0", str(header(new AddRequest(2, "cn=u,o=T", "id"), "7", 2, 4), 3));
		assertEquals("id\0", str(header(new RemSecRequest(0, "cn=u,o=T", "id"), "9", 0, 4), 3));
		// An empty password leaves the password element out, giving 4 elements. A non-empty one is
		// sent as UTF-8 plus NUL in a fifth.
		assertEquals("id\0", str(header(new ReadRequest(0, "cn=u,o=T", "id", new char[0]), "3", 0, 4), 3));
		assertEquals("pw\u00e9\0", str(header(new ReadRequest(0, "cn=u,o=T", "id", "pw\u00e9".toCharArray()), "3", 0, 5), 4));

		// A 300-byte value needs a BER length of more than one byte. Its last byte is set so the
		// tail of the value is checked too.
		byte[] big = new byte[300];
		big[299] = 7;
		ASN1Sequence write = header(new WriteRequest(0x21, "cn=u,o=T", "id", big, "pw".toCharArray()), "5", 0x21, 6);
		assertArrayEquals(big, ((ASN1OctetString) write.get(4)).getContent());
		assertEquals("pw\0", str(write, 5));
		assertEquals(5, header(new WriteRequest(0, "cn=u,o=T", "id", big, new char[0]), "5", 0, 5).size());

		// An empty set ID is sent as "*" plus NUL. The buffer size follows as an integer.
		ASN1Sequence all = header(new EnumRequest(0, "cn=u,o=T", "", 131072), "13", 0, 5);
		assertEquals("*\0", str(all, 3));
		assertEquals(131072, ((ASN1Integer) all.get(4)).getInt());
		assertEquals("SS_\0", str(header(new EnumRequest(0, "cn=u,o=T", "SS_", 10), "13", 0, 5), 3));

		assertEquals("pw\0", str(header(new UnlockRequest(0, "cn=u,o=T", "pw".toCharArray()), "15", 0, 4), 3));
		ASN1Sequence master = header(new SetMasterPassRequest(0, "cn=u,o=T", "pw".toCharArray(), "h".toCharArray()), "17", 0, 5);
		assertEquals("pw\0", str(master, 3));
		assertEquals("h\0", str(master, 4));
	}

	@Test
	public void responsesParse() throws Exception {
		assertEquals(-810, new SSResponse(OID + "6", encode(new Object[] {new Integer(-810)})).getErrorCode());

		// Reply order: error code, value, status flags, then create, access and modify times. The
		// times are given in seconds and read as milliseconds, so 100 becomes 100000.
		ReadResponse read = new ReadResponse(encode(new Object[] {new Integer(-832), "v", new Integer(0x21),
				new Integer(100), new Integer(200), new Integer(300)}));
		assertEquals(-832, read.getErrorCode());
		assertArrayEquals("v".getBytes(), read.getSecretValue());
		assertEquals(0x21, read.getStatFlags());
		assertEquals(100000L, read.getCreatedTime());
		assertEquals(200000L, read.getAccessedTime());
		assertEquals(300000L, read.getModifiedTime());
		// an element of another type keeps its place, and the value is then empty
		ReadResponse odd = new ReadResponse(encode(new Object[] {new Integer(0), new ASN1Sequence(), new Integer(1), new Integer(2)}));
		assertEquals(0, odd.getSecretValue().length);
		assertEquals(2000L, odd.getCreatedTime());

		// The enumeration is cut at the first NUL, so "a*b\0junk" reads as "a*b".
		EnumResponse list = new EnumResponse(encode(new Object[] {new Integer(0), new Integer(2), "a*b\0junk"}));
		assertEquals(2, list.getCount());
		assertEquals("a*b", new String(list.getEnumeration()));

		GetInfoResponse plain = new GetInfoResponse(encode(new Object[] {new Integer(0), new Integer(3), new Integer(1),
				new Integer(5), new Integer(1), new Integer(64), new Integer(300), "TREE\0", "hint\0", new Integer(2)}));
		assertEquals(3, plain.getServerVersion());
		assertEquals(1, plain.getNumLockedSecrets());
		assertEquals(5, plain.getNumSecrets());
		assertEquals(64, plain.getEnumBuffLen());
		// The 300 in element 6 comes back as strength 44, the low eight bits of 300 (300 - 256).
		assertEquals(44, plain.getServerCryptoStrength());
		assertEquals("TREE", plain.getTreeName());
		assertEquals("hint", new String(plain.getHint()));
		assertEquals(2, plain.getNumHiddenSecrets());
		// A plain reply has no admin unlock fields, so the DN is null.
		assertNull(plain.getLastAdminUnlockDN());

		// This reply places an unlock time and a DN before the hidden count, which moves to the
		// end. Unlike the read times, the unlock time is returned as given, not multiplied by
		// 1000.
		GetInfoResponse admin = new GetInfoResponse(encode(new Object[] {new Integer(0), new Integer(3), new Integer(0),
				new Integer(0), new Integer(0x4000000), new Integer(0), new Integer(1), "T\0", "\0",
				new Integer(1234567890), "cn=admin\0", new Integer(4)}));
		assertEquals(1234567890L, admin.getLastAdminUnlockTime());
		assertEquals("cn=admin", admin.getLastAdminUnlockDN());
		assertEquals(4, admin.getNumHiddenSecrets());
	}

	@Test
	public void repliesWithTheErrorAloneGiveEmptyFields() throws Exception {
		// A reply holding only an error code gives empty arrays, not null, for every field.
		byte[] error = encode(new Object[] {new Integer(-801)});
		assertEquals(0, new ReadResponse(error).getSecretValue().length);
		assertEquals(0, new EnumResponse(error).getEnumeration().length);
		assertEquals(0, new GetInfoResponse(error).getHint().length);
	}

	@Test(expected = SSException.class)
	public void truncatedReplyIsRefused() throws Exception {
		// Cutting two bytes off the end leaves the octet string shorter than its encoded length,
		// so parsing throws SSException.
		byte[] packet = encode(new Object[] {new Integer(0), "value"});
		byte[] cut = new byte[packet.length - 2];
		System.arraycopy(packet, 0, cut, 0, cut.length);
		new ReadResponse(cut);
	}
}
