/*
 * Builds a bottom-sheet list that offers PDF files and camera or gallery images, then hands the
 * user's choice to the owning BaseActivity's pickers together with the caller's
 * FilePickedListener. The constructor prepares the sheet once. Each show call attaches the click
 * handler, creates a fresh dialog and shows it, and isShowing and hide act on the most recent
 * dialog.
 */
package io.edo.ui.pickers;

import android.graphics.Color;
import android.view.MenuItem;

import androidx.annotation.Nullable;

import com.github.rubensousa.bottomsheetbuilder.BottomSheetBuilder;
import com.github.rubensousa.bottomsheetbuilder.BottomSheetMenuDialog;
import com.github.rubensousa.bottomsheetbuilder.adapter.BottomSheetItemClickListener;

import io.edo.edomobile.BaseActivity;
import io.edo.edomobile.R;
import io.edo.ui.utils.Icons;
import io.edo.utils.Colors;
import io.edo.utils.Dimensions;
import io.edo.utils.Images;
import io.edo.utils.Strings;

public class FilesPicker
{
    BaseActivity activity;
    BottomSheetBuilder builder;
    BottomSheetMenuDialog dialog;

    public FilesPicker(BaseActivity activity, @Nullable String title)
    {
        this.activity = activity;
        // Icons are sized at 15dp converted to pixels for the current display.
        int iconSize = (int) Dimensions.convertDpToPixelSize(15);

        this.builder =
                new BottomSheetBuilder(activity)
                        .setMode(BottomSheetBuilder.MODE_LIST);

        // The title and divider are added only when a title is given; with a null title the list
        // starts directly with the options.
        if (title != null)
            this.builder = this.builder.addTitleItem(title).addDividerItem();

        // Each item's id is its label's string resource id, which is what the click handler
        // switches on. The second label joins the camera and gallery strings with a slash.
        this.builder = this.builder.addItem(R.string.pdf, R.string.pdf, Images.makeDrawableFab(Icons.pdf(Color.WHITE, 20), iconSize, Colors.get(R.color.blue_grey)))
                .addItem(R.string.gallery,  Strings.get(R.string.camera) + "/" + Strings.get(R.string.gallery), Images.makeDrawableFab(R.mipmap.ic_option_image_w, iconSize, Colors.get(R.color.edo_purple_2)));
    }

    public BottomSheetMenuDialog show(final BaseActivity.FilePickedListener filePickedListener)
    {
        // Every call builds a new dialog and replaces the stored one, so an earlier dialog is no
        // longer reached by isShowing or hide.
        dialog = builder.setItemClickListener(new BottomSheetItemClickListener() {
            @Override
            public void onBottomSheetItemClick(MenuItem item) {
                // Any other item id falls through without action.
                switch (item.getItemId()) {
                    case R.string.pdf:
                        activity.pickFiles(BaseActivity.FileType.PDF, filePickedListener);
                        break;

                    case R.string.gallery:
                        activity.pickImageFromCameraOrDevice(filePickedListener);
                        break;
                }
            }
        }).createDialog();

        dialog.show();

        return dialog;
    }

    public boolean isShowing()
    {
        // Returns false until show has been called at least once.
        if (dialog != null)
            return dialog.isShowing();

        return false;
    }

    public void hide()
    {
        // Does nothing before show has created a dialog.
        if(dialog != null)
            dialog.hide();
    }
}
