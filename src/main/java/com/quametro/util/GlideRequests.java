package com.quametro.util;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;

import e.c.a.c_2;
import e.c.a.l_2;
import e.c.a.q.h_2;
import e.c.a.q.m_2;
import e.c.a.t.f_2;

/**
 * Request manager whose requests and options are always narrowed to GlideRequest and GlideOptions.
 */
@SuppressWarnings("unused")
public class GlideRequests extends l_2 {

    public GlideRequests(c_2 glide, h_2 lifecycle, m_2 treeNode, Context context) {
        super(glide, lifecycle, treeNode, context);
    }

    @Override
    public <ResourceType> GlideRequest<ResourceType> as(Class<ResourceType> resourceClass) {
        // Every request this method builds is a GlideRequest. The casts in asBitmap, asDrawable
        // and load rely on the superclass creating its requests through as().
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
    public void setRequestOptions(f_2 toSet) {
        // Options that are not already GlideOptions are copied into a new GlideOptions, so the
        // stored options are always GlideOptions.
        if (toSet instanceof GlideOptions) {
            super.setRequestOptions(toSet);
        } else {

            super.setRequestOptions(new GlideOptions().apply(toSet));
        }
    }
}
