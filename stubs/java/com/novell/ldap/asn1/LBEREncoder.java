/*
 * Stand-in for the LBEREncoder class of the BER library that com.novell.security.sso.ldap.ber calls.
 * Writes BER with definite lengths (short form below 128, else long form) and two's-complement
 * integers in the fewest octets.
 */
package com.novell.ldap.asn1;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;

public class LBEREncoder
{
	public void encode(ASN1Object obj, OutputStream out) throws IOException
	{
		byte[] content;
		int tag;
		if (obj instanceof ASN1Sequence)
		{
			ASN1Sequence seq = (ASN1Sequence) obj;
			ByteArrayOutputStream inner = new ByteArrayOutputStream();
			for (int i = 0; i < seq.size(); i++)
				encode(seq.get(i), inner);
			tag = 0x30;
			content = inner.toByteArray();
		}
		else if (obj instanceof ASN1Integer)
		{
			int value = ((ASN1Integer) obj).getInt();
			int len = 4;
			// drop leading octets that only repeat the sign of the next one
			while (len > 1 && ((value >> (8 * (len - 1) - 1)) == 0 || (value >> (8 * (len - 1) - 1)) == -1))
				len--;
			content = new byte[len];
			for (int i = 0; i < len; i++)
				content[i] = (byte) (value >> (8 * (len - 1 - i)));
			tag = 0x02;
		}
		else if (obj instanceof ASN1OctetString)
		{
			tag = 0x04;
			content = ((ASN1OctetString) obj).getContent();
		}
		else
		{
			throw new IOException("Cannot encode " + obj.getClass().getName());
		}
		out.write(tag);
		if (content.length < 0x80)
		{
			out.write(content.length);
		}
		else
		{
			int octets = 1;
			while ((content.length >>> (8 * octets)) != 0)
				octets++;
			out.write(0x80 | octets);
			for (int i = octets - 1; i >= 0; i--)
				out.write(content.length >>> (8 * i));
		}
		out.write(content);
	}
}
