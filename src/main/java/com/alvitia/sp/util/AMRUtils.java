/*
 * Turns a 3GP byte buffer into AMR bytes by skipping the leading file-type box, reading the next
 * box header and copying that box's payload after a fixed six-byte header. The inner box classes
 * read big-endian fields from one shared ByteArrayInputStream, so each constructor consumes bytes
 * in stream order and a box must be built only after the previous one has finished reading.
 */
package com.alvitia.sp.util;

import java.io.ByteArrayInputStream;

public class AMRUtils {
    private static byte[] AMR_MAGIC_HEADER = {0x23, 0x21, 0x41, 0x4d, 0x52, 0x0a};

    public static byte[] convert3gpDataToAmr(byte[] gpData) {
        if (gpData == null) return null;
        ByteArrayInputStream bis = new ByteArrayInputStream(gpData);
        // The box classes are inner classes, so they need an enclosing AMRUtils instance to be
        // created.
        AMRUtils amrUtils = new AMRUtils();
        // reading the ftyp box advances the stream to the mdat box
        FileTypeBox fileTypeBox = amrUtils.new FileTypeBox(bis);

        // Only the size and type fields are read here, which leaves the stream at the first
        // payload byte.
        MediaDataBox mediaDataBox = amrUtils.new MediaDataBox(bis);
        // For example, a box size of 1000 minus the 8 header bytes gives 992 payload bytes, and a
        // 998-byte output array.
        int clipLength = mediaDataBox.getDataLength();
        int totalLength = AMR_MAGIC_HEADER.length + clipLength;

        byte[] data = new byte[totalLength];
        System.arraycopy(AMR_MAGIC_HEADER, 0, data, 0, AMR_MAGIC_HEADER.length);
        // If fewer than clipLength bytes remain, the tail of data keeps its zero fill.
        bis.read(data, AMR_MAGIC_HEADER.length, clipLength);
        return data;
    }

    class Box {
        protected long size;
        protected long type;
        /**
         * Counts header bytes consumed so far, so size minus boxSize is what remains of the box.
         */
        protected long boxSize = 0;

        public Box(ByteArrayInputStream bis) {
            size = readUint32(bis);
            boxSize += 4;
            type = readUint32(bis);
            boxSize += 4;

        }

        /**
         * Combines two big-endian 16-bit reads; bytes 00 00 03 E8 give 1000.
         */
        public long readUint32(ByteArrayInputStream bis) {
            long r = 0;
            r += ((long) readUInt16(bis)) << 16;
            r += readUInt16(bis);
            return r;
        }

        public int readUInt16(ByteArrayInputStream bis) {
            int r = 0;
            r += bis.read() << 8;
            r += bis.read();
            return r;
        }

    }

    class FileTypeBox extends Box {
        final char[] HEADER_TYPE = {'f', 't', 'y', 'p'};
        protected long brand;
        protected long minorVersion;
        protected long[] compatibleBrands;

        public FileTypeBox(ByteArrayInputStream bis) {
            super(bis);

            this.brand = readUint32(bis);
            boxSize += 4;
            this.minorVersion = readUint32(bis);
            boxSize += 4;
            // The box size includes its own 16 header bytes, so a size of 28 leaves 12 bytes, read
            // as 3 four-byte brands.
            int remainSize = (int) (this.size - this.boxSize);
            if (remainSize > 0) {
                this.compatibleBrands = new long[remainSize / 4];
                for (int i = 0; i < this.compatibleBrands.length; i++) {
                    this.compatibleBrands[i] = readUint32(bis);
                }
            }
        }
    }

    class MediaDataBox extends Box {
        char[] HEADER_TYPE = {'m', 'd', 'a', 't'};
        protected byte[] data;

        public MediaDataBox(ByteArrayInputStream bis) {
            super(bis);
        }

        public int getDataLength() {
            return (int) (this.size - this.boxSize);
        }
    }
}
