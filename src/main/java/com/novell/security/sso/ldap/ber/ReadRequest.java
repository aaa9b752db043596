package com.novell.security.sso.ldap.ber;

import com.novell.ldap.asn1.ASN1OctetString;
import com.novell.security.sso.SSException;

import java.io.IOException;
import java.util.Arrays;

import sun.io.CharToByteConverter;

public class ReadRequest extends SSRequest
{
	private transient char [] enhancePass;
	private String secretIdentifier;

	/**
	 * Constructor: Sets the OID of the read request. The proper ASN1 encoding
	 * of all parameters is also done here.
	 * 
	 * @param flags
	 *            The request flags.
	 * @param tree
	 *            A name which will identify the store for the user which
	 *            specifies a particular tree
	 * @param secretIdentifier
	 *            A name which will identify the secret within the store for the
	 *            user which specifies a particular tree and secret
	 * @param enhancePass
	 *            The optional enhanced password; it is only sent if it is not
	 *            empty.
	 */
	public ReadRequest(int flags, String tree, String secretIdentifier, char[] enhancePass)
	{
		super("2.16.840.1.113719.1.148.100.3", flags, tree, false);

		this.secretIdentifier = secretIdentifier;
		this.enhancePass = enhancePass;

		constructPacket();
	}

	public Object createExtendedResponse(String id, byte[] vals, int offset, int len)
	{
		return new ReadResponse(vals);
	}

	/**
	 * Constructs the request packet for transport to the server. This includes
	 * the secret name and its enhanced password if one is given.
	 */
	protected void constructPacket() throws SSException
	{
		super.constructPacket(false);

		ASN1OctetString asn1_secretIdentifier = null;
		ASN1OctetString asn1_enhancePass = null;
		try
		{
			secretIdentifier += "\u0000";
			asn1_secretIdentifier = new ASN1OctetString(secretIdentifier
					.getBytes("UTF-8"));

			asn1_seq.add(asn1_secretIdentifier);

			
			if(enhancePass.length>0)
			{
				CharToByteConverter ctb = CharToByteConverter.getConverter("UTF-8");
				char cPass[] = new char[enhancePass.length+1];
				System.arraycopy(enhancePass, 0,cPass,0,enhancePass.length);
				cPass[enhancePass.length] = '\u0000';
				byte[] encPass = ctb.convertAll(cPass);
				asn1_enhancePass = new ASN1OctetString(encPass);
				asn1_seq.add(asn1_enhancePass);
			}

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
		finally
		{
			if (asn1_enhancePass != null)
				Arrays.fill(asn1_enhancePass.getContent(), (byte) 0);
		}
	}
}
