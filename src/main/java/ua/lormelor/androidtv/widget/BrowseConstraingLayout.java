/*
 * A ConstraintLayout that lets outside code take part in key and focus handling through three
 * optional listeners, each set by its own setter and null until then. Key events go to the
 * children first and reach the key listener only when none of them consumed the event. Focus
 * searches ask the search listener first and fall back to the default search. Focus requests
 * entering the layout can be claimed by the child-focus listener, which is also told about each
 * child focus change before the normal handling runs.
 */
package ua.lormelor.androidtv.widget;

import android.content.Context;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;

import androidx.constraintlayout.widget.ConstraintLayout;

/**
 * Browse ConstraintLayout class.
 *
 * This layout offers following callbacks:
 * 1. {@link BrowseConstraingLayout.ChildFocusListener} Intercepts focus search and changed focused
 * child view.
 * 2. {@link BrowseConstraingLayout.FocusSearchListener} Intercepts focus search and allows to
 * override the next focus view.
 */
public class BrowseConstraingLayout extends ConstraintLayout {

    /**
     * Interface for listening to the view's focus search and gaining focus events.
     */
    public interface ChildFocusListener {
        /**
         * Returning true claims the request, so the default search among this layout's children is
         * skipped; false lets the default run.
         */
        boolean onRequestFocus(int direction, Rect previouslyFocusedRect);

        void onChildFocus(View child, View focused);
    }

    /**
     * Interface definition for a callback to be invoked when focus search is invoked.
     */
    public interface FocusSearchListener {
        /**
         * Returning null means no override, and the default focus search result is used.
         */
        View searchFocus(View focused, int direction);
    }

    private ChildFocusListener mChildFocusListener;
    private View.OnKeyListener mDispatchKeyListener;
    private FocusSearchListener mFocusSearchListener;

    public BrowseConstraingLayout(Context context, AttributeSet attrs) {
        // Delegates with a default style attribute of 0.
        this(context, attrs, 0);
    }

    public BrowseConstraingLayout(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
        // Children get the event first. The listener sees only unconsumed events, receives the
        // root view rather than this layout, and its return value becomes the dispatch result.
        boolean consumed = super.dispatchKeyEvent(event);
        if (mDispatchKeyListener != null && !consumed) {
            View root = getRootView();
            return mDispatchKeyListener.onKey(root, event.getKeyCode(), event);
        }
        return consumed;
    }

    @Override
    public View focusSearch(View focused, int direction) {
        if (mFocusSearchListener != null) {
            View view = mFocusSearchListener.searchFocus(focused, direction);
            // A null from the listener falls through to the ordinary search in the parent class.
            if (view != null) {
                return view;
            }
        }
        return super.focusSearch(focused, direction);
    }

    public ChildFocusListener getOnChildFocusListener() {
        return mChildFocusListener;
    }

    public FocusSearchListener getOnFocusSearchListener() {
        return mFocusSearchListener;
    }

    /**
     * @see View#onRequestFocusInDescendants(int, Rect)
     */
    @Override
    protected boolean onRequestFocusInDescendants(
            int direction, Rect previouslyFocusedRect) {
        if (mChildFocusListener != null) {
            if (mChildFocusListener.onRequestFocus(direction, previouslyFocusedRect)) {
                return true;
            }
        }

        return super.onRequestFocusInDescendants(direction, previouslyFocusedRect);
    }

    /**
     * @see ViewGroup#requestChildFocus(View, View)
     */
    @Override
    public void requestChildFocus(View child, View focused) {
        // The listener is told before the parent class records the new focused child and passes
        // the request further up.
        if (mChildFocusListener != null) {
            mChildFocusListener.onChildFocus(child, focused);
        }
        super.requestChildFocus(child, focused);
    }

    public void setOnChildFocusListener(ChildFocusListener listener) {
        mChildFocusListener = listener;
    }

    public void setOnDispatchKeyListener(View.OnKeyListener listener) {
        mDispatchKeyListener = listener;
    }

    public void setOnFocusSearchListener(FocusSearchListener listener) {
        mFocusSearchListener = listener;
    }

}
