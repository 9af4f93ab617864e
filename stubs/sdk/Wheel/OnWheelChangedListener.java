// Stand-in for the wheel view library's OnWheelChangedListener (package Wheel, not served here):
// told when a WheelView's current item changes.
package Wheel;

public interface OnWheelChangedListener {
    void onChanged(WheelView wheel, int oldValue, int newValue);
}
