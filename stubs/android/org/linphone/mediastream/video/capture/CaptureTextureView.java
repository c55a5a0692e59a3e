// Stand-in for the linphone mediastreamer's CaptureTextureView: the TextureView that shows the local camera preview.
package org.linphone.mediastream.video.capture;

import android.content.Context;
import android.util.AttributeSet;
import android.view.TextureView;

public class CaptureTextureView extends TextureView {
    public CaptureTextureView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
