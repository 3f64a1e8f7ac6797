/*
 * Keeps the interpolator, three timing values and the one pending progress event that a
 * back-gesture animation subclass shares. A subclass stores the first event with d, swaps in each
 * later one with e and takes it out with b or c; e and b log a warning when no event was stored
 * before.
 */
package R3;

import android.animation.TimeInterpolator;
import android.content.Context;
import android.util.Log;
import android.view.View;

public abstract class a_2 {

    protected final View b;
    private final TimeInterpolator a;
    protected final int c;
    protected final int d;
    protected final int e;
    private c.b_2 f;

    public a_2(View view) {
        this.b = view;
        Context context = view.getContext();
        a = h_2.g(context, F3.a_2.F, Q.a_2.a(0.0f, 0.0f, 0.0f, 1.0f));
        c = h_2.f(context, F3.a_2.x, 300);
        d = h_2.f(context, F3.a_2.A, 150);
        // Subclasses pass e straight to setDuration, so it counts milliseconds; c and d go to
        // G3.a_2.c together with an event's a() value.
        e = h_2.f(context, F3.a_2.z, 100);
    }

    public float a(float input) {
        return a.getInterpolation(input);
    }

    protected c.b_2 b() {
        if (f == null) {
            Log.w("MaterialBackHelper", "Must call startBackProgress() and updateBackProgress() before cancelBackProgress()");
        }
        c.b_2 temp = f;
        f = null;
        return temp;
    }

    public c.b_2 c() {
        c.b_2 temp = f;
        f = null;
        return temp;
    }

    protected void d(c.b_2 progressEvent) {
        f = progressEvent;
    }

    protected c.b_2 e(c.b_2 progressEvent) {
        if (f == null) {
            Log.w("MaterialBackHelper", "Must call startBackProgress() before updateBackProgress()");
        }
        c.b_2 temp = f;
        f = progressEvent;
        return temp;
    }
}
