package com.novell.security.sso.ldap.ber;

import com.novell.ldap.asn1.ASN1OctetString;
import com.novell.security.sso.SSException;

import java.io.IOException;
import java.util.Arrays;

import sun.io.CharToByteConverter;

public class SetMasterPassRequest extends SSRequest
{
	private transient char[] mpass;
	private transient char[] mhint;
	/**
	 * Constructor: Sets the OID of the set master password request. The proper
	 * ASN1 encoding of all parameters is also done here.
	 * 
	 * @param flags
	 *            The request flags.
	 * @param tree
	 *            A name which will identify the store for the user which
	 *            specifies a particular tree
	 * @param masterpass
	 *            The intended master password to be set for a tree.
	 * @param hint
	 *            A hint for this newly set master password.
	 */
	public SetMasterPassRequest(int flags, String tree, char[] masterpass, char[] hint)
	{
		super("2.16.840.1.113719.1.148.100.17", flags, tree, false);
		mpass = masterpass;
		mhint = hint;
		constructPacket();
	}
	/**
	 * Constructs the request packet for transport to the server. This includes
	 * the master password and the hint for this master password.
	 */
	protected void constructPacket() throws SSException
	{
		super.constructPacket(false);
		ASN1OctetString masterPass = null;
		ASN1OctetString hint = null;
		char[] cPass = null;
		char[] cHint = null;
		try
		{
			CharToByteConverter ctb = CharToByteConverter.getConverter("UTF-8");
			
			cPass = new char[mpass.length+1];
			System.arraycopy(mpass, 0, cPass, 0, mpass.length);
			cPass[mpass.length] = '\u0000';
			
			cHint = new char[mhint.length+1];
			System.arraycopy(mhint, 0, cHint, 0, mhint.length);
			cHint[mhint.length] = '\u0000';
			
			byte[] encPass = ctb.convertAll(cPass);
			byte[] encHint = ctb.convertAll(cHint);
			
			masterPass = new ASN1OctetString(encPass);
			hint = new ASN1OctetString(encHint);

			asn1_seq.add(masterPass);
			asn1_seq.add(hint);

			asn1_seq.encode(enc, out);
			if (packet != null)
			{
				Arrays.fill(packet, (byte) 0);
			}
			packet = out.toByteArray();
		}
		catch (IOException e)
		{
			throw new SSException("Decoding Error: " + e.getMessage(), 0);
		}
		finally
		{
			if(masterPass!= null)
			{
				Arrays.fill(masterPass.getContent(), (byte)0);
			}
			if(cPass != null)
			{
				Arrays.fill(cPass,'\0');
			}
			if(hint != null)
			{
				Arrays.fill(hint.getContent(),(byte)0);
			}
			if(cHint != null)
			{
				Arrays.fill(cHint,'\0');
			}

		}
	}
}
