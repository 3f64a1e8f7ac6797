/*
 * Scales a view down toward its bottom edge as back progress grows, keeping children in
 * proportion, then animates it back to full size or slides it down by its own scaled height. j
 * stores the first progress event; l applies each later one through k, and f, h and i start from
 * whatever scale k last set.
 */
package R3;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.content.res.Resources;
import android.view.View;
import android.view.ViewGroup;

public class f_2 extends a_2 {

    private final float g;
    private final float h;

    public f_2(View view) {
        super(view);

        // Initialize max offsets from resources
        Resources res = view.getResources();
        this.g = res.getDimension(F3.c_2.g);
        this.h = res.getDimension(F3.c_2.h);
    }

    /**
     * Animates back to scale 1 on both axes for the view but only on Y for direct children, the
     * one axis k changes on them.
     */
    private Animator g() {
        AnimatorSet set = new AnimatorSet();

        // Always animate view itself
        set.playTogether(
                ObjectAnimator.ofFloat(b, View.SCALE_X, 1f),
                ObjectAnimator.ofFloat(b, View.SCALE_Y, 1f)
        );

        // If ViewGroup, animate children
        if (b instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) b;
            for (int i = 0; i < group.getChildCount(); i++) {
                View child = group.getChildAt(i);
                set.playTogether(ObjectAnimator.ofFloat(child, View.SCALE_Y, 1f));
            }
        }

        set.setInterpolator(new j0.b_2());
        return set;
    }

    public void f() {
        // b() clears the stored event and, with none stored, has already logged a warning.
        if (b() == null) return;

        Animator animator = g();
        animator.setDuration(e);
        animator.start();
    }

    public void h(c.b_2 progressEvent, Animator.AnimatorListener listener) {
        // Height times scaleY is the drawn height, e.g. 400 px at 0.95 moves the view 380 px.
        float transY = b.getHeight() * b.getScaleY();

        ObjectAnimator animator = ObjectAnimator.ofFloat(b, View.TRANSLATION_Y, transY);
        animator.setInterpolator(new j0.b_2());
        animator.setDuration(G3.a_2.c(c, d, progressEvent.a()));

        animator.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                b.setTranslationY(0);
                k(0);
            }
        });

        if (listener != null) {
            animator.addListener(listener);
        }

        animator.start();
    }

    public void i(c.b_2 progressEvent, Animator.AnimatorListener listener) {
        Animator animator = g();
        animator.setDuration(G3.a_2.c(c, d, progressEvent.a()));

        if (listener != null) {
            animator.addListener(listener);
        }

        animator.start();
    }

    public void j(c.b_2 progressEvent) {
        d(progressEvent);
    }

    public void k(float progress) {
        float p = a(progress);
        float width = b.getWidth();
        float height = b.getHeight();

        if (width <= 0 || height <= 0) {
            return; // avoid divide-by-zero
        }

        float widthScale = g / width;
        float heightScale = h / height;
        // With g = 24 px and width 240, widthScale is 0.1, and the X scale is 1 minus G3.a_2.a's
        // result for 0, 0.1 and p.
        float scaleProgressX = 1.0f - G3.a_2.a(0.0f, widthScale, p);
        float scaleProgressY = 1.0f - G3.a_2.a(0.0f, heightScale, p);

        b.setScaleX(scaleProgressX);
        b.setPivotY(height);
        b.setScaleY(scaleProgressY);

        if (b instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) b;
            for (int i = 0; i < group.getChildCount(); i++) {
                View child = group.getChildAt(i);
                child.setPivotY(-child.getTop());
                // Dividing X by Y scale makes each child's drawn height follow the parent's width
                // scale: parent 0.9 by 0.95 gives a child Y of 0.947, and 0.947 × 0.95 = 0.9.
                child.setScaleY(scaleProgressY != 0 ? scaleProgressX / scaleProgressY : 1f);
            }
        }
    }

    public void l(c.b_2 progressEvent) {
        // e returns the event stored before this one; with none, this step draws nothing.
        if (e(progressEvent) == null) return;

        float progress = progressEvent.a();
        k(progress);
    }
}
