/*
 * Declares a single integer resource id constant for lookup by name.
 */
package androidx.lifecycle.runtime;

public abstract class R$id
{
    public static final int view_tree_lifecycle_owner = 2131297129;
}
