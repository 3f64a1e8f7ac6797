/*
 * Glide RequestManager that hands out AppRequestBuilder instances and stores its default options
 * as AppRequestOptions. Builders come from as, and setRequestOptions wraps any plain
 * RequestOptions before storing it.
 */
package app.laundry;

import android.content.Context;

import com.bumptech.glide.Glide;
import com.bumptech.glide.RequestManager;
import com.bumptech.glide.manager.Lifecycle;
import com.bumptech.glide.manager.RequestManagerTreeNode;
import com.bumptech.glide.request.RequestOptions;

public class AppRequestManager extends RequestManager {
    public AppRequestManager(Glide glide, Lifecycle lifecycle, RequestManagerTreeNode treeNode, Context context) {
        super(glide, lifecycle, treeNode, context);
    }

    /**
     * Every builder this manager creates is an AppRequestBuilder. The casts in asBitmap, asDrawable and
     * loadResourceId depend on that.
     */
    @Override
    public AppRequestBuilder as(Class resourceClass) {
        return new AppRequestBuilder(this.glide, this, resourceClass, this.context);
    }

    @Override
    public AppRequestBuilder asBitmap() {
        return (AppRequestBuilder) super.asBitmap();
    }

    @Override
    public AppRequestBuilder asDrawable() {
        return (AppRequestBuilder) super.asDrawable();
    }

    /**
     * Returns the inherited load(Integer) result typed as AppRequestBuilder, so callers get the
     * subclass without a cast of their own.
     */
    public AppRequestBuilder loadResourceId(Integer resourceId) {
        return (AppRequestBuilder) super.load(resourceId);
    }

    @Override
    protected void setRequestOptions(RequestOptions options) {
        // A plain RequestOptions is copied into a fresh AppRequestOptions through apply; for
        // example, options carrying override(100, 100) are stored as an AppRequestOptions with the
        // same size. Options already of the subclass are stored as given.
        if (options instanceof AppRequestOptions) {
            super.setRequestOptions(options);
        } else {
            super.setRequestOptions((new AppRequestOptions()).apply(options));
        }

    }
}
