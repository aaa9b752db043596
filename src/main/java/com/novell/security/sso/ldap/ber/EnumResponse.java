package com.novell.security.sso.ldap.ber;

import com.novell.ldap.asn1.ASN1Integer;
import com.novell.ldap.asn1.ASN1Object;
import com.novell.ldap.asn1.ASN1OctetString;

import java.util.Arrays;

public class EnumResponse extends SSResponse
{
	private int idCount;
	private char[] secretIDs;

	public EnumResponse(byte[] vals)
	{
		super("2.16.840.1.113719.1.148.100.14", vals);
	}

	public int getCount() {
		return idCount;
	}

	/**
	 * Returns a copy, so callers can change it without touching the array that finalize blanks;
	 * an empty one when the reply held no ID list.
	 */
	public char[] getEnumeration() {
		if (secretIDs == null)
			return new char[0];
		char[] copy = new char[secretIDs.length];
		System.arraycopy(secretIDs, 0, copy, 0, secretIDs.length);
		return copy;
	}

	protected void finalize()throws Throwable
	{
		if(secretIDs != null)
		{
			Arrays.fill(secretIDs, ' ');
		}
		super.finalize();
	}

	/**
	 * Reads the ID count, then the ID list. Either is skipped when the sequence ends early, which
	 * leaves 0 or null.
	 */
	protected void parsePacket() throws Exception
	{
		super.parsePacket();
		int size = asn1_seq.size();
		if (packetIdx < size) {
			ASN1Object num = asn1_seq.get(packetIdx++);
			idCount = ((ASN1Integer) num).getInt();
		}
		if (packetIdx < size) {
			ASN1OctetString objEnumID = (ASN1OctetString) asn1_seq
					.get(packetIdx++);
			secretIDs = SSResponse.formatString(objEnumID);
		}
	}
}
