package com.novell.security.sso.ldap.ber;

import com.novell.ldap.asn1.ASN1OctetString;
import com.novell.security.sso.SSException;

import java.io.IOException;
import java.util.Arrays;

import sun.io.CharToByteConverter;

public class WriteRequest extends SSRequest
{
	private transient char[] enhancePass;
	private String secretIdentifier;
	private transient byte[] secret;
	/**
	 * Constructor: Sets the OID of the write request. The proper ASN1 encoding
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
	 * @param secret
	 *            The value of the secret represented as an array of bytes.
	 * @param enhancePass
	 *            The optional enhanced password; it is only sent if it is not
	 *            empty.
	 */
	public WriteRequest(int flags, String tree, String secretIdentifier,
			byte[] secret, char[] enhancePass)
	{
		super("2.16.840.1.113719.1.148.100.5", flags, tree, false);

		this.secretIdentifier = secretIdentifier;
		this.secret = secret;
		this.enhancePass = enhancePass;

		constructPacket();
	}
	
	/**
	 * Constructs the request packet for transport to the server. This includes
	 * the secret name, the secret data and its enhanced password if one is
	 * given.
	 */
	protected void constructPacket() throws SSException
	{
		super.constructPacket(false);

		ASN1OctetString asn1_secretIdentifier = null;
		ASN1OctetString asn1_secretValue = null;
		ASN1OctetString asn1_enhancePass = null;
		char[] cPass = null;
		
		try
		{
			secretIdentifier += "\u0000";
			asn1_secretIdentifier = new ASN1OctetString(secretIdentifier
					.getBytes("UTF-8"));
			asn1_secretValue = new ASN1OctetString(secret);

			asn1_seq.add(asn1_secretIdentifier);
			asn1_seq.add(asn1_secretValue);

			if(enhancePass.length>0)
			{
				CharToByteConverter ctb = CharToByteConverter.getConverter("UTF-8");
				
				cPass = new char[enhancePass.length+1];
				System.arraycopy(enhancePass, 0,cPass,0,enhancePass.length);
				cPass[enhancePass.length] = '\u0000';
				
				byte[] encPass = ctb.convertAll(cPass);
				asn1_enhancePass = new ASN1OctetString(encPass);
				asn1_seq.add(asn1_enhancePass);
			}

			asn1_seq.encode(enc, out);
			if(packet != null)
			{
				Arrays.fill(packet, (byte) 0);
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
			if(cPass != null)
			{
				Arrays.fill(cPass,'\u0000');
			}
		}
	}
}
