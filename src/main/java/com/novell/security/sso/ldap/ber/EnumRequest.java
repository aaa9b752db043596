package com.novell.security.sso.ldap.ber;

import com.novell.ldap.asn1.ASN1Integer;
import com.novell.ldap.asn1.ASN1OctetString;
import com.novell.security.sso.SSException;

import java.io.IOException;
import java.util.Arrays;

public class EnumRequest extends SSRequest
{
	private String filter;
	private int maxBufferSize;

	/**
	 * Constructor: Sets the OID of the enumerate request. The proper ASN1
	 * encoding of all parameters is also done here.
	 * 
	 * @param flags
	 *            The request flags.
	 * @param tree
	 *            A name which will identify the store for the user which
	 *            specifies a particular tree
	 * @param filter
	 *            A search filter; an empty filter is sent as "*"
	 * @param maxBufferSize
	 *            The maximum expected size of data to be returned
	 */
	public EnumRequest(int flags, String tree, String filter, int maxBufferSize)
	{
		super("2.16.840.1.113719.1.148.100.13", flags, tree, false);

		if (filter.length() == 0)
		{
			this.filter = "*";
		}
		else
		{
			this.filter = filter;
		}
		this.maxBufferSize = maxBufferSize;
		constructPacket();
	}

	public Object createExtendedResponse(String id, byte[] vals, int offset, int len)
	{
		return new EnumResponse(vals);
	}

	/**
	 * Constructs the request packet for transport to the server. This includes
	 * the string based search filter and the maximum buffer size the enum
	 * response is expected to return.
	 */
	protected void constructPacket() throws SSException
	{
		super.constructPacket(false);

		ASN1OctetString asn1_filter = null;
		
		try
		{
			filter += "\u0000";
			
			asn1_filter = new ASN1OctetString(filter.getBytes("UTF-8"));
			ASN1Integer  asn1_maxSize = new ASN1Integer(maxBufferSize);

			asn1_seq.add(asn1_filter);
			asn1_seq.add(asn1_maxSize);

			asn1_seq.encode(enc, out);
			if (packet != null)
			{
				Arrays.fill(packet, (byte) 0);
			}
			packet = out.toByteArray();

		}
		catch (IOException e)
		{
			throw new SSException(e, "Encoding Error:");
		}
	}

}
