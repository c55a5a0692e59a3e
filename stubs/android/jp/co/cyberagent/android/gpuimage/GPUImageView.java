// Stand-in for GPUImage (jp.co.cyberagent.android:gpuimage; OpenGL ES does not run here): keeps the filter it is given and shows/returns the image unfiltered.
package jp.co.cyberagent.android.gpuimage;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.util.AttributeSet;
import android.widget.FrameLayout;
import android.widget.ImageView;

import java.io.IOException;
import java.io.InputStream;

import jp.co.cyberagent.android.gpuimage.filter.GPUImageFilter;

/** Shows the image it is given (unfiltered) and keeps its filter. */
public class GPUImageView extends FrameLayout {
    private final ImageView imageView;
    private GPUImageFilter filter;

    public GPUImageView(Context context) { this(context, null); }

    public GPUImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
        imageView = new ImageView(context);
        imageView.setScaleType(ImageView.ScaleType.FIT_CENTER);
        addView(imageView, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
    }

    public void setScaleType(GPUImage.ScaleType scaleType) {
        imageView.setScaleType(scaleType == GPUImage.ScaleType.CENTER_CROP
                ? ImageView.ScaleType.CENTER_CROP : ImageView.ScaleType.FIT_CENTER);
    }

    public void setImage(Bitmap bitmap) { imageView.setImageBitmap(bitmap); }

    /** Decodes the image (a file or a content URI) and shows it as setImage(Bitmap) does. */
    public void setImage(Uri uri) {
        if ("file".equals(uri.getScheme())) {
            setImage(BitmapFactory.decodeFile(uri.getPath()));
            return;
        }
        try (InputStream in = getContext().getContentResolver().openInputStream(uri)) {
            setImage(BitmapFactory.decodeStream(in));
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    public void setFilter(GPUImageFilter filter) {
        this.filter = filter;
        requestRender();
    }

    public GPUImageFilter getFilter() { return filter; }

    public void requestRender() { imageView.invalidate(); }
}
