/*
 * Plain holder for a focus or crop rectangle: the image width and height, the rectangle's left,
 * top, width and height, and a description.
 */
package com.tormerel.dental.camera.model;

public class FocusRect {
    public int imgW;
    public int imgH;
    public int left;
    public int top;
    public int w;
    public int h;
    public String desc;

    public FocusRect(int imgW, int imgH, int left, int top, int w, int h, String desc){
        this.imgW = imgW;
        this.imgH = imgH;
        this.left = left;
        this.top = top;
        this.w = w;
        this.h = h;
        this.desc = desc;
    }
}
