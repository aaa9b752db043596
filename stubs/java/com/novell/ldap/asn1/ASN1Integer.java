/*
 * Stand-in for the ASN1Integer class of the BER library that com.novell.security.sso.ldap.ber calls.
 */
package com.novell.ldap.asn1;

public class ASN1Integer extends ASN1Object
{
	private int value;

	public ASN1Integer(int value)
	{
		this.value = value;
	}

	public int getInt()
	{
		return value;
	}
}
