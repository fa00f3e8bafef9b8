package com.talvovik.EncryptionAPI;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

/**
 * Decrypts stored secrets: AES in ECB mode without padding, keyed by the first 16 bytes of the
 * SHA-256 of the key text.
 */
public class EncryptionAPI
{
	private SecretKeySpec m_oKey;

	public void Initialize(String a_strKey)
	{
		try
		{
			byte[] l_bDigest = MessageDigest.getInstance("SHA-256").digest(a_strKey.getBytes(StandardCharsets.UTF_8));
			// Only the first 16 of the 32 digest bytes are used, which gives an AES-128 key.
			m_oKey = new SecretKeySpec(l_bDigest, 0, 16, "AES");
		}
		catch (Exception e)
		{
			// With a null key every later decrypt fails and returns "".
			m_oKey = null;
		}
	}

	/**
	 * Returns the plain bytes as UTF-8 text; the caller cuts it to the stored length. Input that
	 * cannot be decrypted gives "".
	 */
	public String decrypt(byte[] a_bEncrypted)
	{
		try
		{
			// Without padding the input length must be a multiple of 16, and any other length
			// gives "". The zero fill added before encrypting stays in the output.
			Cipher l_oCipher = Cipher.getInstance("AES/ECB/NoPadding");
			l_oCipher.init(Cipher.DECRYPT_MODE, m_oKey);
			return new String(l_oCipher.doFinal(a_bEncrypted), StandardCharsets.UTF_8);
		}
		catch (Exception e)
		{
			return "";
		}
	}
}
