/*
 * Lets an item holder report whether that item may be swiped.
 */
package ru.calrania.delfinmobile.adapters.interfaces;

public interface ISwipeHolder {

    boolean getCanSwipe();
}
