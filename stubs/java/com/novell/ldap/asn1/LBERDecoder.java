/*
 * Stand-in for the LBERDecoder class of the BER library that com.novell.security.sso.ldap.ber calls.
 * Reads one BER element with a definite length: a sequence, an integer, an octet string, or for any
 * other tag a plain ASN1Object that keeps its place.
 */
package com.novell.ldap.asn1;

import java.io.ByteArrayInputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;

public class LBERDecoder
{
	public ASN1Object decode(InputStream in) throws IOException
	{
		int tag = read(in);
		int len = read(in);
		if ((len & 0x80) != 0)
		{
			int octets = len & 0x7f;
			if (octets == 0 || octets > 4)
				throw new IOException("Unsupported BER length");
			len = 0;
			for (int i = 0; i < octets; i++)
				len = (len << 8) | read(in);
			if (len < 0)
				throw new IOException("Unsupported BER length");
		}
		byte[] content = new byte[len];
		for (int off = 0; off < len;)
		{
			int n = in.read(content, off, len - off);
			if (n < 0)
				throw new EOFException("BER element cut short");
			off += n;
		}
		switch (tag)
		{
			case 0x30:
				ASN1Sequence seq = new ASN1Sequence();
				ByteArrayInputStream inner = new ByteArrayInputStream(content);
				while (inner.available() > 0)
					seq.add(decode(inner));
				return seq;
			case 0x02:
				if (len == 0 || len > 4)
					throw new IOException("Unsupported BER integer length " + len);
				int value = content[0];
				for (int i = 1; i < len; i++)
					value = (value << 8) | (content[i] & 0xff);
				return new ASN1Integer(value);
			case 0x04:
				return new ASN1OctetString(content);
			default:
				return new ASN1Object();
		}
	}

	private static int read(InputStream in) throws IOException
	{
		int b = in.read();
		if (b < 0)
			throw new EOFException("BER element cut short");
		return b;
	}
}
