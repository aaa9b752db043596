package com.novell.security.sso.ldap.ber;

public class RemSecRequest extends AddRequest
{
	/**
	 * Constructor: Sets the OID of the remove secret request. The proper ASN1
	 * encoding of all parameters is also done here, as for an add request.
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
	public RemSecRequest(int flags, String tree, String secretIdentifier)
	{
		super("2.16.840.1.113719.1.148.100.9", flags, tree, secretIdentifier);
	}
}
