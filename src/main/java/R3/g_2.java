/*
 * Scales a view horizontally about the side its gravity names and shrinks it vertically as back
 * progress grows, counter-scaling children so they keep their proportions. j stores the first
 * event; l feeds each later one's progress and edge flag to k; f animates scales back to 1, and h
 * slides the view sideways by its scaled width plus margin.
 */
package R3;

import O.Y_2;
import O.s_2;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.animation.ValueAnimator;
import android.content.res.Resources;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;

public class g_2 extends a_2 {

    private final float g;
    private final float h;
    private final float i;

    public g_2(View view) {
        super(view);

        // Initialize max offsets from resources
        Resources res = view.getResources();
        g = res.getDimension(F3.c_2.j);
        h = res.getDimension(F3.c_2.i);
        i = res.getDimension(F3.c_2.k);
    }

    private boolean g(int gravity, int flag) {
        // True only when every bit of flag is set in the value s_2.b returns for gravity and
        // Y_2.z(b).
        return (s_2.b(gravity, Y_2.z(b)) & flag) == flag;
    }

    private int i(boolean startEdge) {
        ViewGroup.LayoutParams lp = b.getLayoutParams();
        if (lp instanceof ViewGroup.MarginLayoutParams) {
            ViewGroup.MarginLayoutParams margins = (ViewGroup.MarginLayoutParams) lp;
            return startEdge ? margins.leftMargin : margins.rightMargin;
        }
        // Layout params without margins add nothing to the slide distance in h.
        return 0;
    }

    public void f() {
        if (b() == null) return;

        AnimatorSet set = new AnimatorSet();
        set.playTogether(
                ObjectAnimator.ofFloat(b, View.SCALE_X, 1f),
                ObjectAnimator.ofFloat(b, View.SCALE_Y, 1f)
        );

        if (b instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) b;
            for (int i = 0; i < group.getChildCount(); i++) {
                View child = group.getChildAt(i);
                set.playTogether(ObjectAnimator.ofFloat(child, View.SCALE_Y, 1f));
            }
        }

        set.setDuration(e);
        set.start();
    }

    public void h(c.b_2 progressEvent, int gravity, Animator.AnimatorListener listener, ValueAnimator.AnimatorUpdateListener updateListener) {
        boolean isLeftEdge = progressEvent.b() == 0;
        boolean isLeftGravity = g(gravity, Gravity.LEFT);

        // With width 300, scaleX 1.05 and a 16 px margin, endX is 331; a left-gravity view moves
        // to -331, any other to +331.
        float endX = (b.getWidth() * b.getScaleX()) + i(isLeftGravity);

        ObjectAnimator animator = ObjectAnimator.ofFloat(b, View.TRANSLATION_X, isLeftGravity ? -endX : endX);
        if (updateListener != null) {
            animator.addUpdateListener(updateListener);
        }

        animator.setInterpolator(new j0.b_2());
        animator.setDuration(G3.a_2.c(c, d, progressEvent.a()));
        animator.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                b.setTranslationX(0);
                k(0, isLeftEdge, gravity);
            }
        });

        if (listener != null) {
            animator.addListener(listener);
        }

        animator.start();
    }

    public void j(c.b_2 progressEvent) {
        d(progressEvent);
    }

    public void k(float progress, boolean isLeftEdge, int gravity) {
        float p = a(progress);
        boolean isLeftGravity = g(gravity, Gravity.LEFT);
        boolean isLeftInUI = isLeftEdge == isLeftGravity;

        int width = b.getWidth();
        int height = b.getHeight();

        if (width <= 0 || height <= 0) {
            return; // Avoid divide-by-zero
        }

        float widthScale = g / width;
        float scaleXProgress = h / width;
        float scaleYProgress = i / height;

        // Set pivot based on gravity
        b.setPivotX(isLeftGravity ? 0f : width);

        // X scale is 1 plus G3.a_2.a's result for 0, p and either h / width or minus g / width,
        // e.g. a ratio of 0.1 for h = 30 px and width 300.
        float translateXScale = G3.a_2.a(0.0f, isLeftInUI ? scaleXProgress : -widthScale, p);
        float viewScaleX = 1 + translateXScale;
        b.setScaleX(viewScaleX);

        float translateYScale = G3.a_2.a(0.0f, scaleYProgress, p);
        float viewScaleY = 1 - translateYScale;
        b.setScaleY(viewScaleY);

        if (b instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) b;
            // Inside this loop the counter i hides the float field i, so the field is not
            // reachable by that name here.
            for (int i = 0; i < group.getChildCount(); i++) {
                View child = group.getChildAt(i);
                // In child coordinates these are the parent's right edge for left gravity (width −
                // right + right − left = width − left) and its left edge otherwise, the side
                // opposite the parent's own pivot.
                child.setPivotX(isLeftGravity ? width - child.getRight() + child.getWidth() : -child.getLeft());
                child.setPivotY(-child.getTop());
                float scaleX = isLeftInUI ? 1 - translateXScale : 1;
                // Child X undoes the parent's stretch when isLeftInUI, and Y is set so both axes
                // end equal: parent 1.05 by 0.98 gives a child 0.95 by 1.018, and 1.05 × 0.95 ≈
                // 0.98 × 1.018 ≈ 0.998.
                float scaleY = viewScaleY != 0 ? viewScaleX / viewScaleY * scaleX : 1f;
                child.setScaleX(scaleX);
                child.setScaleY(scaleY);
            }
        }
    }

    public void l(c.b_2 progressEvent, int gravity) {
        // With no stored earlier event this step draws nothing; progressEvent.b() equal to 0 is
        // passed as isLeftEdge.
        if (e(progressEvent) == null) return;

        boolean progressEdge = progressEvent.b() == 0;
        k(progressEvent.a(), progressEdge, gravity);
    }
}
