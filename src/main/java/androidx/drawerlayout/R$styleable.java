/*
 * Declares a one-element array of resource ids and the index of its only entry.
 */
package androidx.drawerlayout;

public abstract class R$styleable
{
    public static final int[] DrawerLayout;
    public static final int DrawerLayout_elevation = 0;
    
    static {
        DrawerLayout = new int[] { 2130969014 };
    }
}
