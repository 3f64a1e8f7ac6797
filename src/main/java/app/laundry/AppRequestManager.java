package app.laundry;

import android.content.Context;

import com.bumptech.glide.Glide;
import com.bumptech.glide.RequestManager;

public class AppRequestManager extends RequestManager {
    public AppRequestManager(Glide glide, y1.j_2 lifecycle, y1.p_2 treeNode, Context context) {
        super(glide, lifecycle, treeNode, context);
    }

    /**
     * Every builder this manager creates is an AppRequestBuilder. The casts in l, n and
     * loadResourceId depend on that.
     */
    @Override
    public AppRequestBuilder as(Class resourceClass) {
        return new AppRequestBuilder(this.glide, this, resourceClass, this.context);
    }

    @Override
    public AppRequestBuilder l() {
        return (AppRequestBuilder) super.l();
    }

    @Override
    public AppRequestBuilder n() {
        return (AppRequestBuilder) super.n();
    }

    public AppRequestBuilder loadResourceId(Integer resourceId) {
        return (AppRequestBuilder) super.load(resourceId);
    }

    /**
     * Options of any other type are merged into a fresh AppRequestOptions, so the stored options
     * are always this subclass.
     */
    @Override
    protected void y(B1.f_2 options) {
        if (options instanceof AppRequestOptions) {
            super.y(options);
        } else {
            super.y((new AppRequestOptions()).a(options));
        }

    }
}
