/*
 * RequestManager that hands out GlideRequest builders and keeps its default options as
 * GlideOptions.
 */
package com.quametro.util;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;

import com.bumptech.glide.Glide;
import com.bumptech.glide.RequestManager;
import com.bumptech.glide.manager.Lifecycle;
import com.bumptech.glide.manager.RequestManagerTreeNode;
import com.bumptech.glide.request.RequestOptions;

@SuppressWarnings("unused")
public class GlideRequests extends RequestManager {

    public GlideRequests(Glide glide, Lifecycle lifecycle, RequestManagerTreeNode treeNode, Context context) {
        super(glide, lifecycle, treeNode, context);
    }

    @Override
    public <ResourceType> GlideRequest<ResourceType> as(Class<ResourceType> resourceClass) {
        // Every typed builder starts here; the base asBitmap, asDrawable and load reach this
        // method, which is why their results can be cast to GlideRequest.
        return new GlideRequest<>(glide, this, resourceClass, context);
    }

    @Override
    public GlideRequest<Bitmap> asBitmap() {
        return (GlideRequest<Bitmap>) super.asBitmap();
    }

    @Override
    public GlideRequest<Drawable> asDrawable() {
        return (GlideRequest<Drawable>) super.asDrawable();
    }

    @SuppressWarnings("unchecked")
    @Override
    public GlideRequest<Drawable> load(String string) {
        return (GlideRequest<Drawable>) super.load(string);
    }

    @Override
    public void setRequestOptions(RequestOptions toSet) {
        // Plain RequestOptions are copied onto a new GlideOptions, so later code that casts this
        // manager's options to GlideOptions holds.
        if (toSet instanceof GlideOptions) {
            super.setRequestOptions(toSet);
        } else {

            super.setRequestOptions(new GlideOptions().apply(toSet));
        }
    }
}
