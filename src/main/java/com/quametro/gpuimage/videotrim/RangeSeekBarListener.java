package com.quametro.gpuimage.videotrim;

/**
 * Events of a RangeSeekBarView thumb: index 0 is the start thumb, 1 the end thumb; value is the
 * thumb's offset in pixels from the start of the range.
 */
public interface RangeSeekBarListener {
    void onCreate(RangeSeekBarView rangeSeekBarView, int index, float value);

    void onSeek(RangeSeekBarView rangeSeekBarView, int index, float value);

    void onSeekStart(RangeSeekBarView rangeSeekBarView, int index, float value);

    void onSeekStop(RangeSeekBarView rangeSeekBarView, int index, float value);
}
