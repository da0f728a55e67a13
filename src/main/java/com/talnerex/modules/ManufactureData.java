/*
 * Extracts device fields from a raw advertising scan record. parse walks the record's
 * length-prefixed entries and joins the payloads of the entries whose type byte is -1. It then
 * hands the joined bytes to parseCommands, which reads one-byte tags and their fixed-size values
 * into a new instance. A result without a nonzero product id, or any read past an array end,
 * yields null.
 */
package com.talnerex.modules;

public class ManufactureData {
    private static final int BYTES_IN_INT = 4;
    private static final int BITS_IN_BYTE = 8;
    /**
     * Lowercase hex of the three bytes after tag 0x02, with no leading zeros: bytes 0x00, 0x0A,
     * 0xBC give "abc".
     */
    String earbudsId;
    int productId;
    /**
     * The six bytes after tag 0x03, written as colon-separated uppercase hex pairs.
     */
    String brEdrAddress;

    private ManufactureData() {
    }

    public static ManufactureData parse(byte[] scanRecord) {
        byte[] returnData = {};
        try {
            for (int index = 0; index < scanRecord.length; ) {
                // The length byte counts the type byte and the data that follow it, but not
                // itself.
                int length = scanRecord[index];
                // Zero value indicates that we are done with the record now.
                if (length == 0) {
                    break;
                }
                switch (scanRecord[index + 1]) {
                    case -1:
                        // An entry of this type must continue with 0x18 and then 0x06; anything
                        // else rejects the whole record.
                        if (scanRecord[index + 2] != 0x18 || scanRecord[index + 3] != 0x06) {
                            return null;
                        }
                        // Appends the entry's bytes after those two. For example, length 5 with
                        // bytes -1, 0x18, 0x06, a, b adds a and b (5 - 3 = 2 bytes).
                        byte[] destination = new byte[returnData.length + length - 3];
                        System.arraycopy(returnData, 0, destination, 0, returnData.length);
                        System.arraycopy(scanRecord, index + 4, destination, returnData.length, length - 3);
                        returnData = destination;
                        break;
                    default:
                        break;
                }
                // Skips the length byte plus the bytes it counts, so the example entry moves the
                // index on by 6.
                index += length + 1;
            }
            return parseCommands(returnData);
        } catch (ArrayIndexOutOfBoundsException e) {
            // A read past the end of either array, in parse or in parseCommands, ends here and
            // gives null.
            e.printStackTrace();
            return null;
        }
    }

    private static ManufactureData parseCommands(byte[] data) {
        ManufactureData manufactureData = new ManufactureData();
        for (int index = 0; index < data.length; ) {
            // commadの処理開始
            switch (data[index]) {
                case 0x01:
                    // The value is read big-endian, so bytes 0x12, 0x34 give 0x1234 = 4660.
                    manufactureData.productId = extractIntFromByteArray(data, index + 1, 2);
                    index += 3;
                    break;
                case 0x02:
                    manufactureData.earbudsId = Integer.toHexString(extractIntFromByteArray(data, index + 1, 3));
                    index += 4;
                    break;
                case 0x03:
                    manufactureData.brEdrAddress = String.format("%02X:%02X:%02X:%02X:%02X:%02X", data[index + 1], data[index + 2], data[index + 3], data[index + 4], data[index + 5], data[index + 6]);
                    index += 7;
                    break;
                default:
                    // Unknown tags are skipped one byte at a time.
                    index++;
                    break;
            }
        }
        // Data without tag 0x01, or with a product id of 0, is rejected.
        return manufactureData.productId == 0 ? null : manufactureData;
    }

    private static int extractIntFromByteArray(byte[] data, int offset, int length) {
        if (length < 0 | length > BYTES_IN_INT) {
            throw new IndexOutOfBoundsException("Length must be between 0 and " + BYTES_IN_INT);
        }
        int value = 0;
        // The first byte goes highest: for a length of 3 the shifts are 16, 8 and 0.
        int shift = (length - 1) * BITS_IN_BYTE;
        for (int index = offset; index < offset + length; index++) {
            value |= (data[index] & 0xFF) << shift;
            shift -= BITS_IN_BYTE;
        }
        return value;
    }
}
