/*
 * Common base for request and response extensions: holds the operation OID and the BER-encoded
 * packet, and zeroes the packet when the object is finalized.
 */
package com.novell.security.sso.ldap.ber;

import java.io.Serializable;
import java.util.Arrays;

public abstract class SSExtension implements Serializable
{
	private String oid;
	/**
	 * Transient, so a deserialized instance has a null packet and getEncodedValue returns null.
	 */
	protected transient byte[] packet;

	public SSExtension(String oid)
	{
		this.oid = oid;
	}

	public SSExtension(String oid, byte[] packet)
	{
		this(oid);
		this.packet = packet;
	}

	public byte[] getEncodedValue()
	{
		if (packet != null)
		{
			byte pack[] = new byte[packet.length];
			System.arraycopy(packet, 0, pack, 0, packet.length);
			return pack;
		}
		return null;
	}

	public String getID()
	{
		return oid;
	}

	/**
	 * Equal when the OIDs match and the packets are byte-equal; Arrays.equals treats two null
	 * packets as equal.
	 */
	public boolean equals(Object obj)
	{
		if ((obj == null) || !(obj instanceof SSExtension)
				|| !this.oid.equals(((SSExtension) obj).oid))
		{
			return false;
		}
		else
		{
			return Arrays.equals(this.packet,((SSExtension) obj).packet);
		}
	}

	public String toString()
	{
		return this.getClass().getName() + " OID: " + this.oid;
	}

	protected void finalize()throws Throwable
	{
		if(packet != null)
		{
			Arrays.fill(packet, (byte)0);
		}
	}
}
