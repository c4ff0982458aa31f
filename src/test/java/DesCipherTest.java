import static org.junit.Assert.assertArrayEquals;

import org.junit.Test;

public class DesCipherTest
{
    // VNC response to the challenge 00 01 .. 0f for the password "secret", computed apart with
    // openssl enc -des-ecb -nopad -K cea6c64ea62e0000 (the key with each byte's bits reversed)
    static final byte[] RESPONSE = {
        (byte) 0xee, 0x22, 0x53, (byte) 0x9f, 0x33, (byte) 0xa5, (byte) 0x98, 0x3e,
        (byte) 0xc1, 0x2f, (byte) 0x9c, 0x2e, (byte) 0xdb, (byte) 0xc9, (byte) 0x95, (byte) 0xdd };

    @Test
    public void answersVncChallengeWithRfbKeyBitOrder()
    {
        byte[] challenge = new byte[16];
        for (int i = 0; i < 16; i++)
        {
            challenge[i] = (byte) i;
        }
        DesCipher des = new DesCipher("secret".getBytes());
        des.encrypt(challenge, 0, challenge, 0);
        des.encrypt(challenge, 8, challenge, 8);
        assertArrayEquals(RESPONSE, challenge);
    }

    @Test
    public void decryptUndoesEncrypt()
    {
        byte[] x = "8 bytes!".getBytes();
        byte[] y = new byte[12];
        DesCipher des = new DesCipher(new byte[] { 1, 2, 3, 4, 5, 6, 7, 8 });
        des.encrypt(x, 0, y, 4);
        des.decrypt(y, 4, y, 4);
        assertArrayEquals(x, java.util.Arrays.copyOfRange(y, 4, 12));
    }
}
