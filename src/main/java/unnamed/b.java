package unnamed;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;

import javax.microedition.io.Connector;
import javax.microedition.io.file.FileConnection;
import javax.wireless.messaging.BinaryMessage;
import javax.wireless.messaging.MessageConnection;

/**
 * Sends a 1-bit .bmp logo as a Nokia operator logo in a binary SMS to a_3 on port 5506. a_2 loads
 * the logo, a(mcc, mnc) keeps the network code and a() sends both.
 */
public final class b {

    public String a_3;
    private byte[] otaBitmap;
    private byte[] networkCode;

    /**
     * Function reads a .bmp file and makes the OTA bitmap of it.
     *
     * @param url - file:// url of the .bmp
     * @return true when the logo was loaded, false when the file cannot be read or is not an
     * uncompressed 1-bit BMP
     */
    public boolean a_2(String url) {
        try {
            FileConnection file = (FileConnection) Connector.open(url, Connector.READ);
            byte[] bmp = new byte[(int) file.fileSize()];
            DataInputStream in = file.openDataInputStream();
            in.readFully(bmp);
            in.close();
            file.close();

            if (bmp[0] != 'B' || bmp[1] != 'M' || littleEndian(bmp, 28, 2) != 1
                    || littleEndian(bmp, 30, 4) != 0) {
                System.out.println("Not an uncompressed 1-bit BMP: " + url);
                return false;
            }
            int offset = littleEndian(bmp, 10, 4);
            int width = littleEndian(bmp, 18, 4);
            int height = littleEndian(bmp, 22, 4);
            // Rows are stored from the bottom up, each padded to a multiple of 4 bytes.
            int rowSize = (width + 31) / 32 * 4;
            // The palette follows the 40-byte info header. The darker of its two entries is black.
            int black = brightness(bmp, 54) <= brightness(bmp, 58) ? 0 : 1;

            byte[] ota = new byte[4 + (width * height + 7) / 8];
            ota[1] = (byte) width;
            ota[2] = (byte) height;
            ota[3] = 1;
            for (int y = 0; y < height; y++) {
                int row = offset + (height - 1 - y) * rowSize;
                for (int x = 0; x < width; x++) {
                    int bit = (bmp[row + x / 8] >> (7 - x % 8)) & 1;
                    if (bit == black) {
                        int n = y * width + x;
                        ota[4 + n / 8] |= 0x80 >> (n % 8);
                    }
                }
            }
            otaBitmap = ota;
            return true;
        } catch (Exception ex) {
            ex.printStackTrace();
            return false;
        }
    }

    /**
     * Procedure keeps the network code for the message: MCC in 2 octets and MNC in 1 octet, as
     * semi-octets.
     *
     * @param mcc - mobile country code, 3 digits
     * @param mnc - mobile network code, 2 digits
     */
    public void a(String mcc, String mnc) {
        ByteArrayOutputStream code = new ByteArrayOutputStream();
        semiOctets(mcc, code);
        semiOctets(mnc, code);
        networkCode = code.toByteArray();
    }

    /**
     * Procedure sends the loaded logo to a_3 as a binary SMS.
     */
    public void a() {
        if (otaBitmap == null) {
            System.out.println("No logo is loaded!");
            return;
        }
        try {
            MessageConnection connection = (MessageConnection) Connector.open("sms://" + a_3 + ":5506");
            BinaryMessage message = (BinaryMessage) connection.newMessage(MessageConnection.BINARY_MESSAGE);
            ByteArrayOutputStream payload = new ByteArrayOutputStream();
            payload.write(networkCode, 0, networkCode.length);
            payload.write(0x0A);
            payload.write(otaBitmap, 0, otaBitmap.length);
            message.setPayloadData(payload.toByteArray());
            connection.send(message);
            connection.close();
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    private static int littleEndian(byte[] data, int pos, int length) {
        int value = 0;
        for (int i = length - 1; i >= 0; i--) {
            value = (value << 8) | (data[pos + i] & 0xFF);
        }
        return value;
    }

    private static int brightness(byte[] data, int pos) {
        return (data[pos] & 0xFF) + (data[pos + 1] & 0xFF) + (data[pos + 2] & 0xFF);
    }

    // Each pair of digits is swapped, and F fills an odd one out: "262" gives 62 F2.
    private static void semiOctets(String digits, ByteArrayOutputStream out) {
        for (int i = 0; i < digits.length(); i += 2) {
            int high = (i + 1 < digits.length()) ? digits.charAt(i + 1) - '0' : 0x0F;
            out.write((high << 4) | (digits.charAt(i) - '0'));
        }
    }
}
