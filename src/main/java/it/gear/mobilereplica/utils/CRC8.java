package it.gear.mobilereplica.utils;

import java.util.zip.Checksum;

/**
 * Java implementation of CRC-8 checksum
 */
public class CRC8 implements Checksum {
    private final short[] crcTable = new short[256];
    private final short init = (short) -1;
    private short value = init;

    /**
     * Creates a new CRC instance and initializes the internal CRC table
     */
    public CRC8() {
        /*
         * Initialize CRC table
         */
        for (int i = 0; i < 256; i++) {
            int crc = i;
            for (int j = 0; j < 8; j++) {
                if ((crc & 1) != 0) {
                    crc = (crc >>> 1) ^ 0x9C;
                } else {
                    crc = crc >>> 1;
                }
            }
            crcTable[i] = (short) crc;
        }
    }

    @Override
    public void update(int b) {
        update(new byte[]{(byte) b}, 0, 1);
    }

    @Override
    public void update(byte[] buffer, int offset, int len) {
        for (int i = 0; i < len; ++i) {
            int idx = value ^ buffer[offset + i];
            value = (short) (crcTable[idx & 0xff] ^ (value << 8));
        }
    }

    /**
     * Updates the CRC with the given byte array
     *
     * @param bytes the byte array to add
     * @return CRC instance with result.
     */
    public CRC8 update_2(byte[] bytes) {
        update(bytes, 0, bytes.length);
        return this;
    }

    @Override
    public long getValue() {
        return value & 0xff;
    }

    @Override
    public void reset() {
        value = init;
    }
}
