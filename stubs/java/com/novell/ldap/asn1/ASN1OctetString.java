/*
 * Stand-in for the ASN1OctetString class of the BER library that com.novell.security.sso.ldap.ber calls.
 */
package com.novell.ldap.asn1;

public class ASN1OctetString extends ASN1Object
{
	private byte[] content;

	public ASN1OctetString(byte[] content)
	{
		this.content = content;
	}

	/**
	 * Returns the held array itself, so a caller can wipe it.
	 */
	public byte[] getContent()
	{
		return content;
	}
}
