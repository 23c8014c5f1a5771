/*
 * Holds one integer resource id as a non-final static field.
 */
package androidx.lifecycle.runtime;

public abstract class R$id {
    public static int view_tree_lifecycle_owner = 2131165472;
}
