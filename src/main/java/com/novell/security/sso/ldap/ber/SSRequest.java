package com.novell.security.sso.ldap.ber;

import com.novell.ldap.asn1.ASN1Integer;
import com.novell.ldap.asn1.ASN1OctetString;
import com.novell.ldap.asn1.ASN1Sequence;
import com.novell.ldap.asn1.LBEREncoder;
import com.novell.security.sso.SSException;

import java.io.ByteArrayOutputStream;
import java.io.IOException;

public class SSRequest extends SSExtension
{
	//Encodes the ASN1 sequence into the output stream
	protected transient LBEREncoder enc;
	//Holds the packet contents in their ASN1 format
	protected transient ASN1Sequence asn1_seq;
	//Receives the encoded packet
	protected transient ByteArrayOutputStream out;
	//The tree which this request is to be performed on
	private String name;
	//The flags used indicating session settings
	private int flags;
	
	public SSRequest(String oid) {
		super(oid);
		asn1_seq = new ASN1Sequence();
		enc = new  LBEREncoder();
		out = new ByteArrayOutputStream();
	}

	/**
	 * Constructor: Sets up the three fields common to all SSO requests. These
	 * include the request OID, the flags, and the tree on which this request is
	 * to be performed.
	 * 
	 * @param oid
	 *            This parameter is specific to each extended operation and is
	 *            passed to the server.
	 * @param flags
	 *            The request flags.
	 * @param tree
	 *            A name which will identify the store for the user which
	 *            specifies a particular tree
	 */
	public SSRequest(String oid, int flags, String tree)
	{
		this(oid, flags, tree, true);
	}
	
	SSRequest(String oid, int flags, String tree, boolean constructPacket)
	{
		this(oid);
		this.flags = (flags | 0x10); 
		name = tree;
		
		if(constructPacket)
		{
			constructPacket(true);
		}
		
	}

	public Object createExtendedResponse(String id, byte[] vals, int offset,
			int len)
	{
		if (id.equalsIgnoreCase("2.16.840.1.113719.1.148.100.2"))
		{
			return new GetInfoResponse(vals);
		}
		else
		{
			return new SSResponse(id,vals);
		}
	}

	protected void constructPacket(boolean copyPacket) throws SSException
	{
		try
		{
			name += "\u0000";
			ASN1Integer asn1_invoc = new ASN1Integer(770);
			ASN1Integer asn1_flags = new ASN1Integer(flags);
			ASN1OctetString asn1_name = new ASN1OctetString(name.getBytes("UTF-8"));

			asn1_seq.add(asn1_invoc);
			asn1_seq.add(asn1_flags);
			asn1_seq.add(asn1_name);
			
			if(copyPacket)
			{
				asn1_seq.encode(enc, out);
				packet = out.toByteArray();
			}
		}
		catch (IOException e)
		{
			throw new SSException(e, "Encoding Error:");
		}

	}
	
	protected void finalize()throws Throwable
	{
		try
		{
			out.close();
		}
		catch (IOException e) {}
	    super.finalize();
	}

}
