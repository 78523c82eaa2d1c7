/*
 * Static helpers for hex and integer byte conversion, a date range check, and a reversible
 * scrambling of up to 8 data bytes into 16. encryptData takes random filler from randomGenerator
 * and derives a 6-bit table offset from it. It hides that offset in the first six output bytes and
 * XORs each data nibble with a nibble of LeConstant.SECURITY_TABLE. decryptData reads the offset
 * back from those bytes and undoes the XOR.
 */
package tw.com.velvetor.keefree;

import android.util.Log;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.UUID;

import tw.com.velvetor.keefree.bluetoothLE.LeConstant;

public class Utilities {

    private static final String logTitle = "Utilities";
    static final String HEXES = "0123456789ABCDEF";

    /**
     * Each output byte is the character code of the first character of a two-character slice of a
     * random UUID string, skipping hyphens, so every byte is a hex digit character; for example, a
     * UUID starting "3f9a" yields '3' then '9'.
     */
    public static byte[] randomGenerator(){
        byte[] randomUUID = new byte[16];
        int randomIndex = 0;

        String ruuid = UUID.randomUUID().toString();

        for(int i=0;i<16;i++){
            if(ruuid.substring(randomIndex,randomIndex+1).equals("-")){
                randomIndex += 1;
            }
            String byteString = ruuid.substring(randomIndex,randomIndex+2);
            byte[] value = byteString.getBytes();
            if(byteToInt(value) == 0){
                value = new byte[] {0x5D};
            }
            randomUUID[i] = value[0];
            randomIndex += 2;
        }
        Log.d(logTitle, "randomGenerator: " + randomUUID.toString());

        return randomUUID;
    }

    public static byte[] encryptData(byte[] data){
        int u,i;

        byte[] encodeCodedata = new byte[16];
        byte[] encodeSecData = new byte[16];
        byte[] encodeValue = new byte[16];
        byte[] rdvalue;
        byte ptr=0;
        byte mask=0;

        rdvalue=Utilities.randomGenerator();

        mask=(byte) 0x10;

        // Bit 0x10 of random bytes 2 to 7, most significant first, forms ptr in 0 to 63.
        // SECURITY_TABLE therefore needs at least 71 entries for index i + ptr with i up to 7.
        for(i=0;i<6;i++){
            ptr <<= 1;
            if((rdvalue[i+2]&mask)!=0)
                ptr++;
        }


        // data must be at most 16 bytes; only the first 8 are encoded, and shorter input is
        // zero-padded.
        for(u=0;u<data.length;u++)
            encodeValue[u]=data[u];

        mask=32;
        for(i=0;i<8;i++) {
            byte value;
            byte bData;

            bData = encodeValue[i];
            // Each data byte becomes two output bytes: its high nibble goes in the low nibble of
            // byte 2i and its low nibble in byte 2i+1. Bits 0xb0 are random filler, and bit 0x40
            // holds the ptr bit selected by mask. mask starts at 0x20, so the first six bytes
            // carry ptr bits 5 down to 0. The XOR changes only the low nibble.
            value = (byte) ((rdvalue[i * 2] & 0xb0) | (((ptr & mask) != 0) ? (byte) 0x40 : 0) | (byte) ((bData >> 4) & 0xf));

            encodeSecData[i * 2] = (byte) (value ^ ((LeConstant.SECURITY_TABLE[i + ptr] >> 4) & 0xf));
            mask >>= 1;
            if (mask == 0)
                mask = (byte) 0x80;

            value = (byte) ((rdvalue[i * 2 + 1] & 0xb0) | (((ptr & mask) != 0) ? (byte) 0x40 : 0) | (byte) (bData & 0xf));

            encodeSecData[i * 2 + 1] = (byte) (value ^ (LeConstant.SECURITY_TABLE[i + ptr] & 0xf));
            mask >>= 1;
            if (mask == 0)
                mask = (byte) 0x80;

        }
        for(u=0;u<encodeSecData.length;u++)
            encodeCodedata[u]=encodeSecData[u];

        Log.d(logTitle, "encodeCodedata: " + encodeCodedata.toString());
        return encodeCodedata;
    }

    public static byte[] decryptData(byte[] data){
        byte[] decodeCodedata = new byte[16];
        byte[] decodeValue = new byte[16];
        byte[] decodeSecData = new byte[16];

        int u, i;

        for(u=0;u<data.length;u++)
            decodeValue[u]=data[u];

        byte ptr=0;
        // Reads ptr from bit 0x40 of the first six bytes, in the order encryptData wrote it.
        for(i=0;i<6;i++){
            ptr <<= 1;
            if((decodeValue[i]&0x40)!=0){
                ptr++;
            }
        }

        for(i=0;i<8;i++){
            byte value;

            value = (byte) (((decodeValue[i * 2] & 0xf) ^ ((LeConstant.SECURITY_TABLE[i + ptr]>>4) & 0xf)) << 4);
            value = (byte) (value | (decodeValue[i * 2 + 1] & 0xf) ^ LeConstant.SECURITY_TABLE[i + ptr] & 0xf);

            decodeSecData[i] = value;

        }


        // Only the first 8 of the 16 returned bytes hold data; the rest stay zero.
        for(u=0;u<8;u++)
            decodeCodedata[u]=decodeSecData[u];

        Log.d(logTitle, "decodeSecurityData: "+decodeCodedata.toString());
        return decodeCodedata;
    }


    /**
     * Reads a signed little-endian short from the first two bytes; for example, {0x34, 0x12} gives
     * 4660.
     */
    public static Integer byteToInt(byte[]  raw){
        ByteBuffer b = ByteBuffer.wrap(raw);
        b.order(ByteOrder.LITTLE_ENDIAN);
        return (int)b.getShort();
    }

    /**
     * Big-endian, unlike byteToInt: 258 gives {0, 0, 1, 2}.
     */
    public static byte[] intToByte(int raw){
        ByteBuffer b = ByteBuffer.allocate(4);
        b.putInt(raw);
        return b.array();
    }

    /**
     * Big-endian for 4 bytes, or unsigned for 2; for example, {0x01, 0x02} gives 258. Other
     * lengths give 0.
     */
    public static int byteArrayToInt(byte[] bytes) {
        int i=0;
        if(bytes.length == 4)
            i = bytes[0] << 24 |(bytes[1] & 0xFF) << 16 |(bytes[2] & 0xFF) << 8 |(bytes[3] & 0xFF);
        else if(bytes.length == 2)
            i = (0) << 24 |(0) << 16 |(bytes[0] & 0xFF) << 8 |(bytes[1] & 0xFF);
        return i;
    }


    /**
     * Each pair of hex digits becomes one character; for example, "4142" gives "AB".
     */
    public static String getAscii(String hash) {
        StringBuilder sb = new StringBuilder();
        for(int i=0;i<hash.length();i=i+2){
            sb.append((char)Integer.parseInt(hash.substring(i,i+2),16));
        }
        return sb.toString();
    }

    /**
     * Uppercase, two digits per byte: {0x0A, (byte) 0xFF} gives "0AFF"; null gives null.
     */
    public static String getHex(final byte[] raw) {
        if (raw == null) {
            return null;
        }
        final StringBuilder hex = new StringBuilder(2 * raw.length);
        for (final byte b : raw) {
            hex.append(HEXES.charAt((b & 0xF0) >> 4)).append(HEXES.charAt((b & 0x0F)));
        }
        return hex.toString();
    }

    public static byte[] hexStringToByteArray(String s) {
        int len = s.length();
        byte[] data = new byte[len / 2];
        for (int i = 0; i < len; i += 2) {
            data[i / 2] = (byte) ((Character.digit(s.charAt(i), 16) << 4)
                    + Character.digit(s.charAt(i+1), 16));
        }
        return data;
    }

    /**
     * The pattern is month/day/year, a bar, then 24-hour time. Returns true only when the end is
     * strictly after the start. If parsing fails, a value not yet parsed keeps its creation time,
     * which is near now.
     */
    public static boolean validDateRange(String fromDateTimeStr, String toDateTimeStr) {
        SimpleDateFormat sdf = new SimpleDateFormat("MM/dd/yyyy|HH:mm");
        Date fromDateTime = new Date();
        Date toDateTime = new Date();

        Log.d(logTitle, "validDateRange fromDateTimeStr="+fromDateTimeStr);
        Log.d(logTitle, "validDateRange toDateTimeStr="+toDateTimeStr);
        try {
            fromDateTime = sdf.parse(fromDateTimeStr);
            toDateTime = sdf.parse(toDateTimeStr);

        } catch (ParseException e) {
            Log.e(logTitle,e.getLocalizedMessage());
        }

        return toDateTime.after(fromDateTime);
    }

}
