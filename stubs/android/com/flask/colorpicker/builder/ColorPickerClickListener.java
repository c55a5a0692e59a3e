// Stand-in for the QuadFlask colour picker (com.flask.colorpicker; not served): a small working colour-wheel dialog that hands back the picked colour.
package com.flask.colorpicker.builder;

import android.content.DialogInterface;

public interface ColorPickerClickListener {
    void onClick(DialogInterface dialog, int lastSelectedColor, Integer[] allColors);
}
