/*
 * Stand-in for the ASN1Object class of the BER library that com.novell.security.sso.ldap.ber calls.
 * That library is not fetched; this folder replaces it with the members the callers use.
 * A plain ASN1Object is an element of a tag that the decoder does not know: it keeps its place in a
 * sequence and holds nothing.
 */
package com.novell.ldap.asn1;

public class ASN1Object
{
}
