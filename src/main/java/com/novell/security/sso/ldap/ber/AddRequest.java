package com.novell.security.sso.ldap.ber;

import com.novell.ldap.asn1.ASN1OctetString;
import com.novell.security.sso.SSException;

import java.io.IOException;
import java.util.Arrays;

public class AddRequest extends SSRequest
{
	private String secretIdentifier;

	/**
	 * Constructor: Sets the OID of the add secret request. The proper ASN1
	 * encoding of all parameters is also done here.
	 * 
	 * @param flags
	 *            The request flags.
	 * @param tree
	 *            A name which will identify the store for the user which
	 *            specifies a particular tree
	 * @param secretIdentifier
	 *            A name which will identify the secret within the store for the
	 *            user which specifies a particular tree and secret
	 */
	public AddRequest(int flags, String tree, String secretIdentifier)
	{
		this("2.16.840.1.113719.1.148.100.7", flags, tree, secretIdentifier);
	}

	/**
	 * For a request of another OID that carries the secret name alone.
	 */
	protected AddRequest(String oid, int flags, String tree, String secretIdentifier)
	{
		super(oid, flags, tree, false);

		this.secretIdentifier = secretIdentifier;

		constructPacket();
	}

	/**
	 * Constructs the request packet for transport to the server. This includes
	 * the secret name.
	 */
	protected void constructPacket() throws SSException
	{
		super.constructPacket(false);

		try
		{
			secretIdentifier += "\u0000";
			asn1_seq.add(new ASN1OctetString(secretIdentifier.getBytes("UTF-8")));

			asn1_seq.encode(enc, out);
			if(packet != null)
			{
				Arrays.fill(packet, (byte)0);
			}
			packet = out.toByteArray();
		}
		catch (IOException e)
		{
			throw new SSException(e, "Encoding Error:");
		}
	}
}
