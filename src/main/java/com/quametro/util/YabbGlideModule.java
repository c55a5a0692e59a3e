/*
 * Subclasses Glide's AppGlideModule without overriding any configuration hooks, keeping their
 * defaults.
 */
package com.quametro.util;

import com.bumptech.glide.module.AppGlideModule;

public final class YabbGlideModule extends AppGlideModule {
}
