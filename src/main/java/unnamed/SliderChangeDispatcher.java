/*
 * Casts the untyped source to Slider, throwing ClassCastException otherwise, and passes value and
 * fromUser to the listener unchanged.
 */
package unnamed;

import androidx.annotation.NonNull;

import com.google.android.material.slider.Slider;

public final class SliderChangeDispatcher {
    public static void dispatchValueChange(Slider.OnChangeListener onChangeListener, @NonNull Object obj, float value, boolean fromUser) {
        onChangeListener.onValueChange((Slider) obj, value, fromUser);
    }
}
