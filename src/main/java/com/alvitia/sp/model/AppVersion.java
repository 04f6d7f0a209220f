/*
 * Compares dotted version names part by part as integers, so 1.10 is newer than 1.9.
 */
package com.alvitia.sp.model;

/**
 * 应用版本号，如 1.10.2，按点分的数字逐段比较
 */
public class AppVersion {
    private final String[] parts;

    public AppVersion(String versionName) {
        this.parts = versionName.split("\\.");
    }

    /**
     * 1: this version is newer, 0: equal, -1: older; a missing part counts as 0.
     */
    public int compare(AppVersion other) {
        // Running to the longer length pads the shorter version with zeros: 2.0 against 2.0.0
        // compares 2,0,0 with 2,0,0 and returns 0.
        int length = Math.max(parts.length, other.parts.length);
        for (int i = 0; i < length; i++) {
            int diff = Integer.compare(part(i), other.part(i));
            if (diff != 0) {
                return diff > 0 ? 1 : -1;
            }
        }
        return 0;
    }

    private int part(int index) {
        // Parts are parsed only when compared, so a non-numeric part such as "1.0b" throws
        // NumberFormatException at that point.
        return index < parts.length ? Integer.parseInt(parts[index].trim()) : 0;
    }
}
