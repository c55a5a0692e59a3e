package com.quametro.gpuimage;

import java.util.ArrayList;
import java.util.List;

import team.uptech.motionviews.widget.entity.MotionEntity;

/**
 * The stickers and texts placed on the media being edited, shared by the edit, sticker and text
 * screens for one editing session.
 */
public class GPUStickerModel {

    public static final List<MotionEntity> entities = new ArrayList<>();

    public static void clear() {
        entities.clear();
    }
}
