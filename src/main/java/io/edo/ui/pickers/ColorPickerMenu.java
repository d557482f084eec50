/*
 * A popup menu that puts a colour button above the caller's menu items. The constructor inflates
 * the button, and setDefaultColor sets its icon and returns the menu so calls can be chained.
 * Clicking the button closes the menu before passing the click on.
 */
package io.edo.ui.pickers;

import android.app.Activity;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.ColorInt;

import io.edo.edomobile.R;
import io.edo.ui.utils.CustomPopupMenu;
import io.edo.ui.utils.ETheme;
import io.edo.ui.utils.Icons;
import io.edo.ui.utils.Views;
import io.edo.utils.KeyboardUtils;

import java.util.List;

public class ColorPickerMenu extends CustomPopupMenu {
    View colorButton;
    ImageView ivImage;
    TextView tvText;

    public ColorPickerMenu(Activity activity) {
        colorButton = Views.load(R.layout.list_item_color_button);
        ivImage = (ImageView) colorButton.findViewById(R.id.imageView);
        tvText = (TextView) colorButton.findViewById(R.id.textView);
        tvText.setTextColor(ETheme.tintColor);
    }

    @Override public void show(Activity activity, View anchor, List<Item> items) {
        // Closes the soft keyboard so it does not cover the popup.
        KeyboardUtils.closeKeyboard(activity);
        // Inserts the colour button into the caller's own list at index 0, so that list must be
        // mutable.
        items.add(0, new Item(colorButton));
        super.show(activity, anchor, items);
    }

    public ColorPickerMenu setDefaultColor(@ColorInt Integer color) {
        ivImage.setImageBitmap(Icons.colorOptionIcon(color));
        return this;
    }

    public void setColorMenuItemClickListener(final View.OnClickListener clickListener) {
        colorButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The menu is closed before the caller's listener runs, so that listener can open
                // another view without the popup still showing.
                dismiss();
                clickListener.onClick(v);
            }
        });
    }
}
