/*
 * Holds two int constants used as attribute resource ids.
 */
package app.res;

/**
 * Attribute resource ids.
 */
public abstract class AttrIds {

    public static final int attrOne = 2130772016;

    public static final int attrTwo = 2130772018;
}
