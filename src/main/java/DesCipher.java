import java.security.GeneralSecurityException;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

/**
 * DES in ECB mode over 8-byte blocks, keyed as RFB's VNC authentication needs:
 * the key is cut or padded with zeros to 8 bytes and the bits of each byte are reversed.
 */
public class DesCipher
{
    static LogManager logger = new LogManager(DesCipher.class);
    private Cipher encrypter;
    private Cipher decrypter;

    public DesCipher(byte[] key)
    {
        byte[] k = new byte[8];
        for (int i = 0; i < 8 && i < key.length; i++)
        {
            k[i] = (byte) (Integer.reverse(key[i] & 0xff) >>> 24);
        }
        try
        {
            SecretKeySpec spec = new SecretKeySpec(k, "DES");
            encrypter = Cipher.getInstance("DES/ECB/NoPadding");
            encrypter.init(Cipher.ENCRYPT_MODE, spec);
            decrypter = Cipher.getInstance("DES/ECB/NoPadding");
            decrypter.init(Cipher.DECRYPT_MODE, spec);
        }
        catch (GeneralSecurityException e)
        {
            logger.error("DesCipher() " + e);
            throw new IllegalStateException(e);
        }
    }

    // Encrypts the 8 bytes at in[inOffset] into out[outOffset] (in and out may be the same).
    public void encrypt(byte[] in, int inOffset, byte[] out, int outOffset)
    {
        run(encrypter, in, inOffset, out, outOffset);
    }

    public void decrypt(byte[] in, int inOffset, byte[] out, int outOffset)
    {
        run(decrypter, in, inOffset, out, outOffset);
    }

    private void run(Cipher c, byte[] in, int inOffset, byte[] out, int outOffset)
    {
        try
        {
            c.doFinal(in, inOffset, 8, out, outOffset);
        }
        catch (GeneralSecurityException e)
        {
            throw new IllegalStateException(e);
        }
    }
}
