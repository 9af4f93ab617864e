// Stand-in for the wheel view library's ArrayWheelAdapter (package Wheel, not served here): the
// items of an array, shown by a WheelView as their toString() texts.
package Wheel;

import android.content.Context;

public class ArrayWheelAdapter<T> {

    private final T[] items;

    public ArrayWheelAdapter(Context context, T[] items) {
        this.items = items;
    }

    public int getItemsCount() {
        return items.length;
    }

    public CharSequence getItemText(int index) {
        return index >= 0 && index < items.length ? String.valueOf(items[index]) : null;
    }
}
