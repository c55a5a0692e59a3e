// Stand-in for android-gif-drawable (its native decoder does not load here): shows the first frame, decoded with BitmapFactory.
package pl.droidsonroids.gif;

public interface AnimationListener {
    void onAnimationCompleted(int loopNumber);
}
