/*
 * Checks that AMRUtils turns a 3GP byte array into AMR data and returns null for null input.
 */
package com.alvitia.sp.util;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertNull;

import org.junit.Test;

public class AMRUtilsTest {

    @Test
    public void convertsThe3gpMediaDataToAmr() {
        byte[] gp = {
            0, 0, 0, 24, 'f', 't', 'y', 'p', '3', 'g', 'p', '4', 0, 0, 0, 0, 'i', 's', 'o', 'm', '3', 'g', 'p', '4',
            0, 0, 0, 12, 'm', 'd', 'a', 't', 1, 2, 3, (byte) 0xff};
        // The expected output is the AMR header followed by the four bytes after the mdat box
        // header; the ftyp box is dropped entirely.
        assertArrayEquals(new byte[] {'#', '!', 'A', 'M', 'R', '\n', 1, 2, 3, (byte) 0xff}, AMRUtils.convert3gpDataToAmr(gp));
        assertNull(AMRUtils.convert3gpDataToAmr(null));
    }
}
