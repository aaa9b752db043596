/*
 * Stand-in for sun.io.CharToByteConverter, which the JDK no longer holds: the members that
 * com.novell.security.sso.ldap.ber calls, on java.nio.charset.
 */
package sun.io;

import java.io.CharConversionException;
import java.io.UnsupportedEncodingException;
import java.nio.ByteBuffer;
import java.nio.CharBuffer;
import java.nio.charset.CharacterCodingException;
import java.nio.charset.Charset;
import java.nio.charset.CharsetEncoder;

public class CharToByteConverter
{
	private Charset charset;

	private CharToByteConverter(Charset charset)
	{
		this.charset = charset;
	}

	public static CharToByteConverter getConverter(String encoding) throws UnsupportedEncodingException
	{
		try
		{
			return new CharToByteConverter(Charset.forName(encoding));
		}
		catch (IllegalArgumentException e)
		{
			throw new UnsupportedEncodingException(encoding);
		}
	}

	/**
	 * Encodes all the characters; a character that can't be encoded is refused.
	 */
	public byte[] convertAll(char[] input) throws CharConversionException
	{
		CharsetEncoder encoder = charset.newEncoder();
		try
		{
			ByteBuffer buf = encoder.encode(CharBuffer.wrap(input));
			byte[] out = new byte[buf.remaining()];
			buf.get(out);
			return out;
		}
		catch (CharacterCodingException e)
		{
			throw new CharConversionException(e.toString());
		}
	}
}
