package ru.calrania.delfinmobile.utils;

import android.app.Activity;
import android.content.Intent;

import ru.calrania.delfinmobile.activities.BoxBarcodesActivity;
import ru.calrania.delfinmobile.activities.ProductQuantityActivity;
import ru.calrania.delfinmobile.networkhelpers.PutDocRowHelper;
import ru.calrania.delfinmobile.singletones.Vars;

/**
 * Decides what happens with the label a successful search selected (Vars.selectedLabelIndex).
 */
public class FunctionActivityStarter {
    // Document function (Vars.selectedIdFunction) whose found labels open the box barcodes screen.
    public static final int FUNCTION_BOX_BARCODES = 5;

    /**
     * The activity must implement PutDocRowHelper.IPutDocRowHelper. A scanned barcode
     * (search mode CODE_BARCODE) is posted at once with the label's default quantity in the
     * INCREASE/DECREASE modes or when the label asks to hide the dialog; a row tap or the search
     * screen always opens the quantity screen. The label's showdialog flag forces the screen.
     */
    public static void startActivityBySelectedFunction(Activity activity) {
        boolean showDialogOnce = Vars.getIsShowDialogOnce();
        boolean hideDialogOnce = Vars.getIsHideDialogOnce();

        if (Vars.selectedIdFunction != null && Vars.selectedIdFunction == FUNCTION_BOX_BARCODES) {
            activity.startActivity(new Intent(activity, BoxBarcodesActivity.class));
            return;
        }

        if (!showDialogOnce
                && (hideDialogOnce || Vars.showproductdialog_mode != Vars.SHOWPRODUCTDIALOG_MODE.SHOW_DIALOG)
                && Vars.searchMode == Vars.SEARCH_MODE.CODE_BARCODE.getID()) {
            PutDocRowHelper.putSelectedLabel(activity, (PutDocRowHelper.IPutDocRowHelper) activity);
            return;
        }

        activity.startActivity(new Intent(activity, ProductQuantityActivity.class));
    }
}
