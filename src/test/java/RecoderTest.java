/*
 * Checks Recoder's conversions against the JDK's windows-1251, ISO-8859-1 and UTF-8 codecs and
 * against fixed expected strings.
 */
import static org.junit.Assert.assertEquals;

import org.junit.Test;

/** The cp1251, percent- and UTF-8 coding that sign-in, sending and the friends list rest on. */
public class RecoderTest {
    @Test
    public void everyByteRoundTripsThroughCp1251() {
        byte[] all = new byte[256];
        StringBuffer bytes = new StringBuffer();
        for (int b = 0; b < 256; b++) {
            all[b] = (byte) b;
            bytes.append((char) b);
        }
        // Decoding then re-encoding gives all 256 byte values back only because each cp1251 byte
        // maps to its own char, with 0x98 mapping to itself.
        assertEquals(bytes.toString(), Recoder.cp1251enc(Recoder.cp1251dec(all)));
    }

    @Test
    public void cp1251LettersBothWays() throws Exception {
        String letters = "\u0410\u042f\u0430\u044f\u0401\u0451\u2116\u0406\u0456";
        byte[] raw = letters.getBytes("windows-1251");
        assertEquals(letters, Recoder.cp1251dec(raw));
        // ISO-8859-1 turns each byte into the char of the same value, which is exactly Recoder's
        // string of byte values.
        assertEquals(new String(raw, "ISO-8859-1"), Recoder.cp1251enc(letters));
        // 0xFF lies in 0xC0-0xFF, so 0xFF - 0xC0 + 0x410 = 0x44F.
        assertEquals('\u044f', Recoder.cp1251dec((char) 0xFF));
        assertEquals("?", Recoder.cp1251enc("\u4e2d"));
    }

    @Test
    public void percentEncoding() {
        assertEquals("ali%40example.uz", Recoder.urlenc("ali@example.uz"));
        // Space, '&', '=' and '+' become %20, %26, %3D and %2B, and chars 0xC0 and 0xFF become %C0
        // and %FF.
        assertEquals("a%20b%26c%3D%2B%C0%FF-_.~", Recoder.urlenc("a b&c=+\u00c0\u00ff-_.~"));
    }

    @Test
    public void utf8NamesReadAsCp1251ComeBackRight() throws Exception {
        String name = "\u0418\u0440\u0438\u043d\u0430 \u0418\u0432\u0430\u043d\u043e\u0432\u0430";
        // UTF-8 bytes read as cp1251 give the wrong letters, cp1251enc restores the original byte
        // values, and utf8dec then reads them correctly.
        assertEquals(name, Recoder.utf8dec(Recoder.cp1251enc(Recoder.cp1251dec(name.getBytes("UTF-8")))));
    }
}
