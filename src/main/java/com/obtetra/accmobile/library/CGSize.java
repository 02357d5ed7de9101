package com.obtetra.accmobile.library;

/**
 * Class representing a 2 dimensional size.
 */
public class CGSize
{
    public float   width;
    public float   height;

    //////////////////////////////////////////////////////////////////////////////
    // Public Methods

    /**
     * Constructor.
     */
    public CGSize()
    {
        super();
        this.width = 0;
        this.height = 0;
    }

    /**
     * Constructor.
     *
     * @param width     The width of the size.
     * @param height    The height of the size.
     */
    public CGSize(float width, float height)
    {
        super();
        this.width = width;
        this.height = height;
    }


    /**
     * Set the width/height of the size.
     *
     * @param size  The size to set this size to.
     */
    public void set(CGSize size)
    {
        // A null size throws NullPointerException.
        this.width = size.width;
        this.height = size.height;
    }

    /**
     * Set the width/height of the size.
     *
     * @param width     The width.
     * @param height    The height.
     */
    public void set(float width, float height)
    {
        this.width = width;
        this.height = height;
    }


    /**
     * Checks if two sizes are equal.
     *
     * @return true if the two sizes are equal.
     */
    public boolean equals(CGSize b)
    {
        // This overloads rather than overrides Object.equals, so collections never call it. A null
        // argument throws, and NaN is never equal to itself.
        return (this.width == b.width && this.height == b.height);
    }

    /**
     * Checks for a zero length size.
     *
     * @return true if both the width and height are zero.
     */
    public boolean isZero()
    {
        // Exact float comparison; a negative zero also counts as zero.
        return (this.width == 0 && this.height == 0);
    }

    //////////////////////////////////////////////////////////////////////////////
    // ToString override

    /**
     * @see Object#toString()
     */
    @Override
    public String  toString()
    {
        return "CGSize(" + width + ", " + this.height + ")";
    }
}
