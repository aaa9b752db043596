/*
 * Decodes the server's get-info reply into counts, status, tree name, hint and admin-unlock
 * details. The SSResponse constructor decodes the BER sequence and calls parsePacket, where the
 * base class first takes an optional leading error integer. The fields below are then read by
 * position, each only while elements remain, so a short reply leaves the later fields at their
 * defaults. Getters return plain values, except the hint, which is handed out as a copy and wiped
 * in finalize.
 */
package com.novell.security.sso.ldap.ber;

import com.novell.ldap.asn1.ASN1Integer;
import com.novell.ldap.asn1.ASN1OctetString;

import java.util.Arrays;

public class GetInfoResponse extends SSResponse
{
	private int serverVersion;
	private int lockCount;
	private int secretCount;
	private int status;
	private int enumBuffLen;
	private byte serverCryptoStrength;
	private String treeName;
	/**
	 * Transient, so it is never serialized; finalize wipes it with NUL characters.
	 */
	private transient char [] hint;
	private long lastAdminUnlockTime;
	private String lastAdminUnlockDN;
	
	private int hiddenCount;

	public GetInfoResponse(byte[] packet)
	{
		super("2.16.840.1.113719.1.148.100.2", packet);
	}

	public int getEnumBuffLen() {
		return enumBuffLen;
	}

	/**
	 * Returns a copy; the internal array is cleared in finalize. An empty one when the reply held
	 * no hint.
	 */
	public char[] getHint() {
		if (hint == null)
			return new char[0];
		char[] copy = new char[hint.length];
		System.arraycopy(hint, 0, copy, 0, hint.length);
		return copy;
	}

	public String getLastAdminUnlockDN() {
		return lastAdminUnlockDN;
	}

	public long getLastAdminUnlockTime() {
		return lastAdminUnlockTime;
	}

	public int getNumHiddenSecrets() {
		return hiddenCount;
	}

	public int getNumLockedSecrets() {
		return lockCount;
	}

	public int getNumSecrets() {
		return secretCount;
	}

	public byte getServerCryptoStrength() {
		return serverCryptoStrength;
	}

	public int getServerVersion() {
		return serverVersion;
	}

	public int getStatus() {
		return status;
	}

	public String getTreeName() {
		return treeName;
	}

	protected void finalize()throws Throwable
	{
		if (hint != null)
			Arrays.fill(hint, '\0');
		super.finalize();
	}

	/**
	 * packetIdx already points past any error code, so the first integer read here is the server
	 * version; the order of these blocks must match the server's element order.
	 */
	protected void parsePacket() throws Exception {

		super.parsePacket();
		int size = asn1_seq.size();
		if(packetIdx<size)
		{
			ASN1Integer version = (ASN1Integer) asn1_seq.get(packetIdx++);
			serverVersion = version.getInt();
		}
		if(packetIdx<size)
		{
			ASN1Integer lockret = (ASN1Integer) asn1_seq.get(packetIdx++);
			lockCount = lockret.getInt();
		}
		if(packetIdx<size)
		{
			ASN1Integer ret = (ASN1Integer) asn1_seq.get(packetIdx++);
			secretCount = ret.getInt();
		}
		if(packetIdx<size)
		{
			ASN1Integer returnStatus = (ASN1Integer) asn1_seq.get(packetIdx++);
			status = returnStatus.getInt();
		}
		if(packetIdx<size)
		{
			ASN1Integer buffLen = (ASN1Integer) asn1_seq.get(packetIdx++);
			enumBuffLen = buffLen.getInt();
		}
		if(packetIdx<size)
		{
			ASN1Integer strength = (ASN1Integer) asn1_seq.get(packetIdx++);
			// The narrowing cast keeps only the low 8 bits: a value of 300 would be stored as 44.
			serverCryptoStrength = (byte)strength.getInt();
		}
		if(packetIdx<size)
		{
			ASN1OctetString objTreeName = (ASN1OctetString)asn1_seq.get(packetIdx++);
			// formatString decodes UTF-8 and cuts at the first NUL, so a trailing terminator never
			// reaches treeName.
			treeName = new String(formatString(objTreeName));
		}
		if(packetIdx<size)
		{
			ASN1OctetString objMasterHint = (ASN1OctetString)asn1_seq.get(packetIdx++);
			// Blanks any earlier hint before the array reference is replaced.
			if (hint != null)
			{
				Arrays.fill(hint, ' ');
			}
			hint = SSResponse.formatString(objMasterHint);
		}
		// the admin unlock time and DN are only present when this status bit is set
		if((status&0x4000000)== 0x4000000)
		{
			if(packetIdx<size)
			{
				ASN1Integer auditTime = (ASN1Integer)asn1_seq.get(packetIdx++);
				// getInt yields an int that is widened to long here.
				lastAdminUnlockTime = auditTime.getInt();
			}
			if(packetIdx<size)
			{
				ASN1OctetString dn = (ASN1OctetString)asn1_seq.get(packetIdx++);
				lastAdminUnlockDN = new String (formatString(dn));
			}
		}
		// The position of this count depends on the status bit: with it set, this is the element
		// after the admin DN; otherwise, the element right after the hint.
		if(packetIdx<size)
		{
			ASN1Integer hidden = (ASN1Integer)asn1_seq.get(packetIdx++);
			hiddenCount = hidden.getInt();
		}
	}
}
