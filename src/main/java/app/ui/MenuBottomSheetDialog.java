/*
 * A bottom-sheet dialog built with an explicit theme and otherwise unchanged from its base class.
 */
package app.ui;

import android.content.Context;

import com.google.android.material.bottomsheet.BottomSheetDialog;

public class MenuBottomSheetDialog extends BottomSheetDialog {
    public MenuBottomSheetDialog(Context context, int theme) {
        super(context, theme);
    }
}
