/*
 * Holds the expanded flag and component id hint for a view that implements ExpandableWidget, and
 * round-trips them through a Bundle with matching keys. When restored expanded, it tells a parent
 * CoordinatorLayout so that dependent views are laid out again.
 */
package expandable;

import android.os.Bundle;
import android.view.View;
import android.view.ViewParent;

import android.support.design.expandable.ExpandableWidget;

/**
 * Encapsule la logique d'état pour une vue expandable.
 */
public final class ExpandableStateHelper
{
    private boolean expanded                = false;
    private int     expandedComponentIdHint = 0;
    private final View view;

    public ExpandableStateHelper(ExpandableWidget parent)
    {
        // The widget must also be a View, or this cast throws ClassCastException.
        this.view = (View) parent;
    }

    private void notifyParentLayout()
    {
        ViewParent parent = view.getParent();
        if (parent instanceof android.support.design.widget.CoordinatorLayout)
        {
            ((android.support.design.widget.CoordinatorLayout) parent).dispatchDependentViewsChanged(view);
        }
    }

    public int getExpandedComponentIdHint()
    {
        return expandedComponentIdHint;
    }

    public boolean isExpanded()
    {
        return expanded;
    }

    public void restoreState(Bundle bundle)
    {
        // Missing keys restore to collapsed with a hint of 0.
        expanded                = bundle.getBoolean("expanded", false);
        expandedComponentIdHint = bundle.getInt("expandedComponentIdHint", 0);
        // Only an expanded restore notifies the parent, since the collapsed state needs no
        // dependent-view update.
        if (expanded)
        {
            notifyParentLayout();
        }
    }

    public Bundle saveState()
    {
        Bundle bundle = new Bundle();
        bundle.putBoolean("expanded", expanded);
        bundle.putInt("expandedComponentIdHint", expandedComponentIdHint);
        return bundle;
    }

    public void setExpandedComponentIdHint(int hint)
    {
        this.expandedComponentIdHint = hint;
    }
}
