package app.laundry;

import android.content.Context;
import android.content.res.Resources;

import com.bumptech.glide.Glide;
import com.bumptech.glide.Priority;
import com.bumptech.glide.RequestBuilder;
import com.bumptech.glide.RequestManager;
import com.bumptech.glide.load.resource.bitmap.DownsampleStrategy;

/**
 * Every override only narrows the return type to AppRequestBuilder, so chained option and load
 * calls keep the subclass without casts at the call site. Each cast relies on the base returning
 * this builder or a clone of it.
 */
public class AppRequestBuilder extends RequestBuilder implements Cloneable {
    /**
     * Package-private, so instances come from AppRequestManager.as.
     */
    AppRequestBuilder(Glide glide, RequestManager requestManager, Class resourceClass, Context context) {
        super(glide, requestManager, resourceClass, context);
    }

    @Override
    public AppRequestBuilder l0(B1.e_2 listener) {
        return (AppRequestBuilder) super.l0(listener);
    }

    @Override
    public AppRequestBuilder a(B1.a_2 options) {
        return (AppRequestBuilder) super.a(options);
    }

    /**
     * The cast holds because clone() keeps the runtime class.
     */
    @Override
    public AppRequestBuilder clone() {
        return (AppRequestBuilder) super.clone();
    }

    @Override
    public AppRequestBuilder e(Class resourceClass) {
        return (AppRequestBuilder) super.e(resourceClass);
    }

    @Override
    public AppRequestBuilder f(m1.a_2 strategy) {
        return (AppRequestBuilder) super.f(strategy);
    }

    @Override
    public AppRequestBuilder j(DownsampleStrategy downsampleStrategy) {
        return (AppRequestBuilder) super.j(downsampleStrategy);
    }

    /**
     * Both load overloads must stay narrowed so that loadResourceId in AppRequestManager can cast
     * the result.
     */
    @Override
    public AppRequestBuilder load(Integer resourceId) {
        return (AppRequestBuilder) super.load(resourceId);
    }

    @Override
    public AppRequestBuilder load(Object model) {
        return (AppRequestBuilder) super.load(model);
    }

    @Override
    public AppRequestBuilder O() {
        return (AppRequestBuilder) super.O();
    }

    @Override
    public AppRequestBuilder P() {
        return (AppRequestBuilder) super.P();
    }

    @Override
    public AppRequestBuilder Q() {
        return (AppRequestBuilder) super.Q();
    }

    @Override
    public AppRequestBuilder R() {
        return (AppRequestBuilder) super.R();
    }

    @Override
    public AppRequestBuilder U(int width, int height) {
        return (AppRequestBuilder) super.U(width, height);
    }

    @Override
    public AppRequestBuilder V(int value) {
        return (AppRequestBuilder) super.V(value);
    }

    @Override
    public AppRequestBuilder W(Priority priority) {
        return (AppRequestBuilder) super.W(priority);
    }

    @Override
    public AppRequestBuilder b0(k1.f_2 option, Object value) {
        return (AppRequestBuilder) super.b0(option, value);
    }

    @Override
    public AppRequestBuilder c0(k1.e_2 key) {
        return (AppRequestBuilder) super.c0(key);
    }

    @Override
    public AppRequestBuilder d0(float multiplier) {
        return (AppRequestBuilder) super.d0(multiplier);
    }

    @Override
    public AppRequestBuilder e0(boolean flag) {
        return (AppRequestBuilder) super.e0(flag);
    }

    @Override
    public AppRequestBuilder f0(Resources.Theme theme) {
        return (AppRequestBuilder) super.f0(theme);
    }

    @Override
    public AppRequestBuilder i0(k1.k_2 transformation) {
        return (AppRequestBuilder) super.i0(transformation);
    }

    @Override
    public AppRequestBuilder k0(boolean flag) {
        return (AppRequestBuilder) super.k0(flag);
    }
}
