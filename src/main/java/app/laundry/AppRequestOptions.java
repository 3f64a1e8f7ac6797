package app.laundry;

import android.content.res.Resources;

import com.bumptech.glide.Priority;
import com.bumptech.glide.load.resource.bitmap.DownsampleStrategy;

/**
 * Every override only narrows the return type to AppRequestOptions, so chained calls need no
 * casts. Each cast relies on the base method returning an instance of this same class, either this
 * object or a copy of it.
 */
public final class AppRequestOptions extends B1.f_2 implements Cloneable {
    @Override
    public AppRequestOptions W(Priority priority) {
        return (AppRequestOptions) super.W(priority);
    }

    @Override
    public AppRequestOptions b0(k1.f_2 option, Object value) {
        return (AppRequestOptions) super.b0(option, value);
    }

    @Override
    public AppRequestOptions c0(k1.e_2 key) {
        return (AppRequestOptions) super.c0(key);
    }

    @Override
    public AppRequestOptions d0(float multiplier) {
        return (AppRequestOptions) super.d0(multiplier);
    }

    @Override
    public AppRequestOptions e0(boolean flag) {
        return (AppRequestOptions) super.e0(flag);
    }

    @Override
    public AppRequestOptions f0(Resources.Theme theme) {
        return (AppRequestOptions) super.f0(theme);
    }

    @Override
    public AppRequestOptions i0(k1.k_2 transformation) {
        return (AppRequestOptions) super.i0(transformation);
    }

    @Override
    public AppRequestOptions k0(boolean flag) {
        return (AppRequestOptions) super.k0(flag);
    }

    @Override
    public AppRequestOptions a(B1.a_2 options) {
        return (AppRequestOptions) super.a(options);
    }

    @Override
    public AppRequestOptions b() {
        return (AppRequestOptions) super.b();
    }

    /**
     * The cast holds because clone() copies the runtime class.
     */
    @Override
    public AppRequestOptions clone() {
        return (AppRequestOptions) super.clone();
    }

    @Override
    public AppRequestOptions e(Class resourceClass) {
        return (AppRequestOptions) super.e(resourceClass);
    }

    @Override
    public AppRequestOptions f(m1.a_2 strategy) {
        return (AppRequestOptions) super.f(strategy);
    }

    @Override
    public AppRequestOptions j(DownsampleStrategy downsampleStrategy) {
        return (AppRequestOptions) super.j(downsampleStrategy);
    }

    @Override
    public AppRequestOptions O() {
        return (AppRequestOptions) super.O();
    }

    @Override
    public AppRequestOptions P() {
        return (AppRequestOptions) super.P();
    }

    @Override
    public AppRequestOptions Q() {
        return (AppRequestOptions) super.Q();
    }

    @Override
    public AppRequestOptions R() {
        return (AppRequestOptions) super.R();
    }

    @Override
    public AppRequestOptions U(int width, int height) {
        return (AppRequestOptions) super.U(width, height);
    }

    @Override
    public AppRequestOptions V(int value) {
        return (AppRequestOptions) super.V(value);
    }
}
