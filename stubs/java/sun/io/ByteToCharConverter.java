/*
 * Stand-in for sun.io.ByteToCharConverter, which the JDK no longer holds: the members that
 * com.novell.security.sso.ldap.ber calls, on java.nio.charset.
 */
package sun.io;

import java.io.CharConversionException;
import java.io.UnsupportedEncodingException;
import java.nio.ByteBuffer;
import java.nio.CharBuffer;
import java.nio.charset.CharacterCodingException;
import java.nio.charset.Charset;

public class ByteToCharConverter
{
	private Charset charset;

	private ByteToCharConverter(Charset charset)
	{
		this.charset = charset;
	}

	public static ByteToCharConverter getConverter(String encoding) throws UnsupportedEncodingException
	{
		try
		{
			return new ByteToCharConverter(Charset.forName(encoding));
		}
		catch (IllegalArgumentException e)
		{
			throw new UnsupportedEncodingException(encoding);
		}
	}

	/**
	 * Decodes all the bytes; a malformed sequence is refused.
	 */
	public char[] convertAll(byte[] input) throws CharConversionException
	{
		try
		{
			CharBuffer buf = charset.newDecoder().decode(ByteBuffer.wrap(input));
			char[] out = new char[buf.remaining()];
			buf.get(out);
			return out;
		}
		catch (CharacterCodingException e)
		{
			throw new CharConversionException(e.toString());
		}
	}
}
