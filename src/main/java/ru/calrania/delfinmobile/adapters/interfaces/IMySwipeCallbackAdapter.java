/*
 * Gives a swipe handler an adapter's swipe hook, swipe permission and Context.
 */
package ru.calrania.delfinmobile.adapters.interfaces;

import android.content.Context;

public interface IMySwipeCallbackAdapter {
    void fireSwiped(int position);
    boolean isCanSwipe();
    Context getContext();
}
