/*
 * Lets ItemTouchHelper swipe rows left or right, never drag them, and only when both the adapter
 * and the row's holder allow it.
 */
package ru.calrania.delfinmobile.utils;

import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.helper.ItemTouchHelper;

import ru.calrania.delfinmobile.adapters.interfaces.IMySwipeCallbackAdapter;
import ru.calrania.delfinmobile.adapters.interfaces.ISwipeHolder;

/**
 * Reports a swipe to the adapter through fireSwiped; the item itself is not removed.
 */
public class SwipeToDeleteCallback extends ItemTouchHelper.Callback {
    private IMySwipeCallbackAdapter adapter;

    public SwipeToDeleteCallback(IMySwipeCallbackAdapter adapter) {
        this.adapter = adapter;
    }

    @Override
    public int getMovementFlags(RecyclerView recyclerView, RecyclerView.ViewHolder viewHolder) {
        // Every holder in the list must implement ISwipeHolder, or this cast throws
        // ClassCastException.
        if (adapter.isCanSwipe() && ((ISwipeHolder) viewHolder).getCanSwipe())
            return makeMovementFlags(0, ItemTouchHelper.LEFT | ItemTouchHelper.RIGHT);
        return 0;
    }

    @Override
    public boolean onMove(RecyclerView recyclerView, RecyclerView.ViewHolder viewHolder, RecyclerView.ViewHolder target) {
        // Drag flags are 0 already; false also refuses any move.
        return false;
    }

    @Override
    public void onSwiped(RecyclerView.ViewHolder viewHolder, int direction) {
        // The position can be NO_POSITION (-1) once the row has left the adapter.
        adapter.fireSwiped(viewHolder.getAdapterPosition());
    }
}
