/*
 * Offers the layout names from a string array as a single-choice dialog for one module. The caller
 * sets moduleId, module and listener before showing it. A pick is written to the database by
 * moduleId, reported to listener, and then the dialog closes; any dismiss listener hears of the
 * close afterwards.
 */
package app.articles;

import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;

import androidx.annotation.NonNull;
import androidx.fragment.app.DialogFragment;

import com.appyet.context.ApplicationContext;
import com.appyet.data.Module;
import com.google.android.material.dialog.MaterialAlertDialogBuilder;

import java.util.Arrays;

/**
 * Lists the row layouts; the pick is saved on the module, then handed to the listener.
 */
public class LayoutSelectFragment extends DialogFragment {
    public interface OnLayoutChangedListener {
        void onLayoutChanged(String newLayout);
    }

    public Long moduleId;
    public Module module;
    public OnLayoutChangedListener listener;
    private DialogInterface.OnDismissListener dismissListener;

    public static LayoutSelectFragment newInstance() {
        return new LayoutSelectFragment();
    }

    public void setDismissListener(DialogInterface.OnDismissListener dismissListener) {
        this.dismissListener = dismissListener;
    }

    @NonNull
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        String[] layouts = getResources().getStringArray(com.formula.news7.R.array.layout_entries);
        // indexOf yields -1 when there is no module or its layout is not in the array, and then no
        // entry starts checked.
        int checked = module == null ? -1 : Arrays.asList(layouts).indexOf(module.getLayout());
        return new MaterialAlertDialogBuilder(requireContext())
                .setSingleChoiceItems(layouts, checked, (dialog, which) -> {
                    ((ApplicationContext) requireContext().getApplicationContext()).database.setModuleLayout(moduleId, layouts[which]);
                    listener.onLayoutChanged(layouts[which]);
                    dismiss();
                }).create();
    }

    @Override
    public void onDismiss(@NonNull DialogInterface dialog) {
        // Runs after the base dismissal, so the extra listener sees a dialog that is already
        // closing.
        super.onDismiss(dialog);
        if (dismissListener != null) {
            dismissListener.onDismiss(dialog);
        }
    }
}
