/*
 * Stand-in for the ASN1Sequence class of the BER library that com.novell.security.sso.ldap.ber calls.
 */
package com.novell.ldap.asn1;

import java.io.IOException;
import java.io.OutputStream;
import java.util.ArrayList;

public class ASN1Sequence extends ASN1Object
{
	private ArrayList elements = new ArrayList();

	public void add(ASN1Object element)
	{
		elements.add(element);
	}

	public ASN1Object get(int index)
	{
		return (ASN1Object) elements.get(index);
	}

	public int size()
	{
		return elements.size();
	}

	public void encode(LBEREncoder enc, OutputStream out) throws IOException
	{
		enc.encode(this, out);
	}
}
