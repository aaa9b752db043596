package com.novell.security.sso.ldap.ber;

import com.novell.ldap.asn1.ASN1OctetString;
import com.novell.security.sso.SSException;

import java.io.IOException;
import java.util.Arrays;

import sun.io.CharToByteConverter;

public class UnlockRequest extends SSRequest
{
	private transient char [] unlockpass;
	public UnlockRequest(int flags, String tree, char[] unlockpass)
	{
		super("2.16.840.1.113719.1.148.100.15", flags, tree, false);
		this.unlockpass = unlockpass;
		constructPacket();
	}
	/** Constructs the request packet for transport to the server. This includes
	 * the unlock password.
	 * 
	 */
	protected void constructPacket() throws SSException
	{
		super.constructPacket(false);
		ASN1OctetString uPassword = null;
		char[] cPass = null;
		try
		{
			CharToByteConverter ctb= CharToByteConverter.getConverter("UTF-8");
			cPass = new char[unlockpass.length+1];
			System.arraycopy(unlockpass,0,cPass,0,unlockpass.length);
			cPass[unlockpass.length] = '\u0000';
			byte[] encPass = ctb.convertAll(cPass);
			uPassword = new ASN1OctetString(encPass);
			asn1_seq.add(uPassword);
			asn1_seq.encode(enc,out);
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
			if(uPassword != null)
			{
				Arrays.fill(uPassword.getContent(), (byte) 0);
			}
			if(cPass != null)
			{
				Arrays.fill(cPass,'\0');
			}
		}
	}
}
