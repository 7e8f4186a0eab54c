/*
 * A keyed character shift: the key string is replaced by the text AeSimpleSHA1.SHA1 returns for
 * it, encode adds key characters to text bytes and Base64-encodes them, and decode reverses both
 * steps.
 */
package dallavio.utils;

import java.io.UnsupportedEncodingException;
import java.security.NoSuchAlgorithmException;
import java.util.Base64;

public class CfgPwdCrypt {

	/**
	 * _data keeps the result of the last encode or decode call.
	 */
	public String _key, _data;

	public CfgPwdCrypt(String key) 
	{
		try {
			_key = AeSimpleSHA1.SHA1(key);
		} catch (NoSuchAlgorithmException e) {
			e.printStackTrace();
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		}
	}
  
	public String base64_encode(String data) 
	{
		return base64_encode(data.getBytes());
	}

	public String base64_encode(byte[] data) 
	{
		Base64.Encoder MyEncoder = Base64.getEncoder();
		return new String(MyEncoder.encode(data));
	}
 
	public byte[] base64_decode(String data) 
	{
		// The MIME decoder skips line separators, so wrapped Base64 input still decodes.
		Base64.Decoder MyDecoder = Base64.getMimeDecoder();
		return( MyDecoder.decode( data.getBytes()));
	}
 
	public String encode(String text)
	{
		byte[] buff = new byte[text.length()];
		int i;
			
		for (i=0;i<text.length();i++)
		{
			int charValue = (byte)text.charAt(i);
			// The index is always below text.length(), so the key character at the same position
			// is used and the key must be at least as long as the text.
			int keyValue = (byte)(_key.charAt(i%text.length()));
			int sum = charValue+keyValue;
			buff[i]=(byte)sum;
		}	
		_data = base64_encode(buff);
		return _data;
	}

	public String decode(String encoded)
	{
		_data = "";
		byte[] data2=base64_decode(encoded);
	
		for (int i=0;i<data2.length;i++)
		{
			int value = data2[i];
			// Turns a signed byte back into 0 to 255, e.g. -56 becomes 200, before the key
			// character is subtracted.
			if (data2[i] < 0) value=256+data2[i];
			int keyChar = _key.charAt(i%data2.length);
			_data+=""+(char)(value-keyChar);
		}
		return _data;
	}	
}
