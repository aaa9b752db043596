package com.novell.security.sso.ldap.ber;

import com.novell.ldap.asn1.ASN1Integer;
import com.novell.ldap.asn1.ASN1Object;
import com.novell.ldap.asn1.ASN1OctetString;
import com.novell.ldap.asn1.ASN1Sequence;
import com.novell.ldap.asn1.LBERDecoder;
import com.novell.security.sso.SSException;

import java.io.ByteArrayInputStream;
import java.io.IOException;

import sun.io.ByteToCharConverter;

public class SSResponse extends SSExtension
{
	//Decodes the packet from the input stream
	protected transient LBERDecoder dec;
	//Holds the decoded packet contents in their ASN1 format
	protected transient ASN1Sequence asn1_seq;
	//Used to hold the packet until it is decoded
	protected transient ByteArrayInputStream in;
	//Useful by all subclasses to identify the current element of the packet 
	protected int packetIdx;
	//Will hold the conditional error code of the response packet
	protected transient int error;
	
	public SSResponse(String oid, byte[] value) throws SSException
	{
		super(oid);
		in = new ByteArrayInputStream(value);
		asn1_seq = new ASN1Sequence();
		dec = new LBERDecoder();
		
		try
		{
			// parsePacket runs inside this constructor, before any subclass field initializers. A
			// subclass field given an initializer would overwrite its parsed value.
			asn1_seq = (ASN1Sequence) dec.decode(in);
			parsePacket();
		}
		catch (Throwable e)
		{
			// Any failure, including an element of the wrong type, is logged and rethrown as
			// SSException.
			System.out.println("response: "+oid);
			e.printStackTrace();
			throw new SSException(e, "Decoding Error:");
		}
	}

	/**
	 * Retrieves the conditional error code returned by the server.
	 * 
	 * @return Returns an int containing the conditional error code.
	 */
	public int getErrorCode()
	{
		return error;
	}

	/**
	 * Utility for formatting server returned Strings. Decodes the UTF-8
	 * content and cuts it at the first null character.
	 */
	protected static char[] formatString(ASN1OctetString in) throws IOException
	{
		ByteToCharConverter btc = ByteToCharConverter.getConverter("UTF-8");
		char[] rval = btc.convertAll((in.getContent()));
		if(rval != null)
		{
			for(int i =0;i<rval.length;i++)
			{
				if(rval[i] == (char) 0)
				{
					char[] temp = new char[i];
					System.arraycopy(rval, 0, temp, 0, i);
					rval = temp;
					return (rval);
				}
			}
		}
		// A null conversion result yields an empty array, never null.
		if(rval == null)
		{
			return new char[0];
		}
		else
		{
			return (rval);
		}
	}

	protected void parsePacket() throws Exception
	{
		int size = asn1_seq.size();
		if(packetIdx<size)
		{
			// The leading error code is optional. It is consumed only when the first element is an
			// integer; otherwise subclasses start reading at index 0.
			if(asn1_seq.get(packetIdx) instanceof ASN1Integer)
			{
				ASN1Object obj = asn1_seq.get(packetIdx);
				if(obj instanceof  ASN1Integer)
				{
					error = ((ASN1Integer)obj).getInt();
					packetIdx++;
				}
			}
		}
	}
}
