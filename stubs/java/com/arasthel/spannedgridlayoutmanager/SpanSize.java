package com.arasthel.spannedgridlayoutmanager;

/**
 * Stand-in for the spanned grid library, which no registry serves: how many columns (width) and
 * rows (height) an item covers.
 */
public class SpanSize {
    public final int width;
    public final int height;

    public SpanSize(int width, int height) {
        this.width = width;
        this.height = height;
    }
}
