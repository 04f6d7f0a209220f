package com.alvitia.sp.model;

/**
 * 屏幕旋转
 */
public class ScreenRotation {
    /**
     * 纵向
     */
    public final static int PORTRAIT = 0;
    /**
     * 横向
     */
    public final static int LANDSCAPE = 1;
}
