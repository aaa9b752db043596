/*
 * Decodes the reply to a read request: the secret bytes, status flags and three timestamps, read
 * by position after the base class consumes the optional error code. Each field is filled only if
 * the sequence still has elements, so missing trailing items leave zeros.
 */
package com.novell.security.sso.ldap.ber;

import com.novell.ldap.asn1.ASN1Integer;
import com.novell.ldap.asn1.ASN1Object;
import com.novell.ldap.asn1.ASN1OctetString;

import java.util.Arrays;

public class ReadResponse extends SSResponse
{
	/**
	 * Scale for the timestamp getters: a stored created time of 1700 is returned as 1700000.
	 */
	private final static long MULT = 1000;	
	/**
	 * Transient, so it is never serialized; finalize zeroes it.
	 */
	private transient byte[] secret;
	private int statFlags;
	private long crtTime;
	private long accTime;
	private long modTime;

	public ReadResponse(byte[] vals)
	{
		super("2.16.840.1.113719.1.148.100.4", vals);
	}

	public long getAccessedTime() {
		return accTime * MULT;
	}

	public long getCreatedTime() {
		return crtTime * MULT;
	}

	public long getModifiedTime() {
		return modTime * MULT;
	}

	/**
	 * Returns a copy, so the array zeroed by finalize is never shared with callers; an empty one
	 * when the reply held no value.
	 */
	public byte[] getSecretValue() {
		if (secret == null)
			return new byte[0];
		byte[] copy = new byte[secret.length];
		System.arraycopy(secret, 0, copy, 0, secret.length);
		return copy;
	}

	public int getStatFlags() {
		return statFlags;
	}

	protected void finalize()throws Throwable
	{
		if (secret != null)
			Arrays.fill(secret, (byte)0);
	    super.finalize();
	}

	protected void parsePacket() throws Exception
	{
		super.parsePacket();
		int size = asn1_seq.size();
		if(packetIdx<size)
		{
			ASN1Object objSecret = asn1_seq.get(packetIdx++);
			// An element that is not an octet string still consumes its slot, but gives an empty
			// secret instead of a cast failure, so the later fields stay aligned.
			if(objSecret instanceof ASN1OctetString)
			{
				secret = ((ASN1OctetString) objSecret).getContent();
			}
			else
			{
				secret = new byte[0];
			}
		}
		if(packetIdx<size)
		{
			ASN1Integer flags = (ASN1Integer) asn1_seq.get(packetIdx++);
			statFlags = flags.getInt();
		}
		if(packetIdx<size)
		{
			ASN1Integer aCrtTime = (ASN1Integer) asn1_seq.get(packetIdx++);
			// getInt yields an int that is widened to long; the scaling happens only in the
			// getters.
			crtTime = aCrtTime.getInt();
		}
		if(packetIdx<size)
		{
			ASN1Integer aAccTime = (ASN1Integer) asn1_seq.get(packetIdx++);
			accTime = aAccTime.getInt();
		}
		if(packetIdx<size)
		{
			ASN1Integer aModTime = (ASN1Integer) asn1_seq.get(packetIdx++);
			modTime = aModTime.getInt();
		}
	}
}
