package com.obtetra.accmobile.library;

import android.graphics.RectF;

/**
 * Class representing a rectangle by its left, top, right and bottom edges.
 */
public class CGRect
{
    // Edges closer than this count as equal in almostEquals (ROIs are fractions of the image).
    private static final float k_tolerance = 0.001f;

    public float   left;
    public float   top;
    public float   right;
    public float   bottom;

    public CGRect()
    {
        super();
    }

    public CGRect(float left, float top, float right, float bottom)
    {
        super();
        set(left, top, right, bottom);
    }

    public void set(CGRect rect)
    {
        set(rect.left, rect.top, rect.right, rect.bottom);
    }

    public void set(float left, float top, float right, float bottom)
    {
        this.left = left;
        this.top = top;
        this.right = right;
        this.bottom = bottom;
    }

    public float width()
    {
        return right - left;
    }

    public float height()
    {
        return bottom - top;
    }

    /**
     * @return A new RectF with the same edges.
     */
    public RectF toRectF()
    {
        return new RectF(left, top, right, bottom);
    }

    /**
     * @return true if every edge of the given rect is within a small tolerance of this one's.
     */
    public boolean almostEquals(CGRect b)
    {
        return b != null && Math.abs(left - b.left) < k_tolerance && Math.abs(top - b.top) < k_tolerance
                && Math.abs(right - b.right) < k_tolerance && Math.abs(bottom - b.bottom) < k_tolerance;
    }

    @Override
    public boolean equals(Object o)
    {
        if (!(o instanceof CGRect))
            return false;
        CGRect b = (CGRect) o;
        return left == b.left && top == b.top && right == b.right && bottom == b.bottom;
    }

    @Override
    public int hashCode()
    {
        return java.util.Arrays.hashCode(new float[] { left, top, right, bottom });
    }

    @Override
    public String  toString()
    {
        return "CGRect(" + left + ", " + top + ", " + right + ", " + bottom + ")";
    }
}
