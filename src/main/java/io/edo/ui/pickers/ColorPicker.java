/*
 * Builds and handles the colour picker grid. In normal mode it holds five preset colours, a remove
 * swatch, up to five of the user's custom colours, and an add swatch when fewer than five custom
 * colours exist. load sizes the root view and the swatch diameter from the screen; setup then
 * fills items and hands them to ColorPickerViewLoader as a six-column grid. The edit button
 * toggles edit mode and rebuilds the same list in place. In edit mode only the custom swatches and
 * the add swatch remain, each marked with an edit icon. Picking a colour sets selectedColor, calls
 * ColorPickerListener with either a save or a clear, and then calls the dismiss listener.
 * Custom-colour actions are wrapped in a Runnable and passed to customColorClick, so the listener
 * decides whether and when they run.
 */
package io.edo.ui.pickers;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.view.LayoutInflater;
import android.view.View;

import androidx.annotation.ColorInt;

import com.sydalio.android.Sydalio;

import io.edo.db.support.CurrentUser;
import io.edo.edomobile.CustomColorPickerActivity;
import io.edo.edomobile.R;
import io.edo.ui.pickers.ColorPickerViewLoader.ColorsAdapter;
import io.edo.ui.utils.ETheme;
import io.edo.ui.utils.Icons;
import io.edo.ui.utils.Views;
import io.edo.utils.AndroidOS;
import io.edo.utils.Colors;
import io.edo.utils.Dimensions;
import io.edo.utils.ImageUtils;
import io.edo.utils.Images;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class ColorPicker {
    Activity activity;

    /**
     * Swatch diameter in pixels; load recomputes it, so 50 applies only if icons are built before
     * load.
     */
    int colorDiamenter = 50;
    @ColorInt protected Integer selectedColor;
    /**
     * Reloaded from the user preferences on every setupCustomColors. The click runnables read this
     * field when they run, so they see the latest array.
     */
    String[] customColors;

    public boolean isEditMode = false;
    ColorPickerViewLoader colorPickerViewLoader;

    ColorPickerListener mColorPickerListener;
    ColorPickerDismissListener mColorPickerDismissListener;

    /**
     * getDefaultColorItem and selectColorIndex index this list with 0 to 4.
     */
    public static final List<String> COLORS = Arrays.asList(
        "#fffcb8", "#d8ead2", "#c9daf8", "#f4cccc", "#d8d1e3"
    );

    /**
     * The same list instance is given to the adapter by loadItems. setupColors clears and refills
     * it in place, so the grid updates after reloadItems notifies the adapter.
     */
    List<ColorsAdapter.Item> items = new ArrayList<>();

    public interface ColorPickerListener {
        void saveButtonClick(@ColorInt int color);
        void customColorClick(Runnable runnable);
        void clearButtonClick();
    }

    public interface ColorPickerDismissListener {
        void onDismiss();
    }

    public ColorPicker(Activity activity) {
        this.activity = activity;
    }

    public View load() {
        return load(null);
    }

    /**
     * Uses the shorter screen side so the picker has the same width in both orientations. For
     * example, on a 1080x1920px screen where 30dp is 90px, width is 1080 - 180 = 900, each column
     * is 900 / 6 = 150px, and swatches are 150px on a phone or 75px on a tablet.
     */
    public View load(View root) {
        if (root == null) {
            LayoutInflater inflater = activity.getLayoutInflater();
            root = inflater.inflate(R.layout.layout_color_picker, null);
        }

        int screenWidth = Math.min(
                activity.getResources().getDisplayMetrics().widthPixels,
                activity.getResources().getDisplayMetrics().heightPixels
        );
        int padding = (int) Dimensions.convertDpToPixelSize(30);
        int width = screenWidth - padding * 2;

        Views.setFrame(root, width, -2);

        // Dividing by six matches the six columns that setup passes to loadItems.
        int colorViewWidth = (int) (width / 6f);
        colorDiamenter = AndroidOS.isTablet(activity) ? (int) (colorViewWidth / 2f ) : colorViewWidth;

        setup(root);

        return root;
    }

    public void setDefaultColor(@ColorInt Integer color) {
        selectedColor = color;
    }

    /**
     * Items are built before the loader is created, so the grid has content on its first layout.
     * The edit toggle changes the small title and the button icon (an edit icon outside edit mode,
     * a colour picker icon inside it) and then rebuilds the items.
     */
    public void setup(View rootView) {
        setupColors();

        colorPickerViewLoader = new ColorPickerViewLoader(rootView);
        colorPickerViewLoader.loadItems(items, 6);
        colorPickerViewLoader.setColorPickerViewListener(new ColorPickerViewLoader.ColorPickerViewListener() {
            @Override
            public void onEditClick() {
                isEditMode = !isEditMode;
                Sydalio.setText(colorPickerViewLoader.tvTitleSmall, isEditMode ? R.string.edit : R.string.select);
                colorPickerViewLoader.editButton.setImageDrawable(
                        !isEditMode
                            ? Icons.edit(Color.WHITE, 15)
                            : Icons.colorPicker(Color.WHITE, 15)
                );
                setupColors();
                colorPickerViewLoader.reloadItems(items);
            }

            @Override
            public void onDoneClick() {
                if (mColorPickerDismissListener != null) {
                    mColorPickerDismissListener.onDismiss();
                }
            }
        });
    }

    public void setupColors() {
        items.clear();
        // The preset and remove swatches exist only outside edit mode. Remove sets selectedColor
        // to null, so onColorSelected reports a clear instead of a save.
        if (!isEditMode) {
            items.add(getDefaultColorItem(0));
            items.add(getDefaultColorItem(1));
            items.add(getDefaultColorItem(2));
            items.add(getDefaultColorItem(3));
            items.add(getDefaultColorItem(4));
            items.add(new ColorsAdapter.Item(
                getColorIcon(ETheme.itemBackgroundColor, IconType.REMOVE),
                new Runnable() {
                    @Override
                    public void run() {
                        selectedColor = null;
                        onColorSelected();
                    }
                }
            ));
        }

        setupCustomColors();
    }

    public ColorsAdapter.Item getDefaultColorItem(final int index) {
        return new ColorsAdapter.Item(
            getColorIcon(Colors.fromHex(COLORS.get(index)), IconType.COLOR),
            new Runnable() {
                @Override public void run() {
                    selectColorIndex(index);
                }
            }
        );
    }

    /**
     * Shows at most the first five custom colours. With fewer than five it appends an add swatch
     * that targets the next free slot; for example, two colours give swatches for indexes 0 and 1
     * plus an add swatch for index 2. The add swatch is appended in edit mode too.
     */
    public void setupCustomColors() {
        customColors = CurrentUser.getPreferences().getUserColors();

        IconType iconType = isEditMode ? IconType.EDIT : IconType.COLOR;

        if (customColors.length > 0) {
            items.add(getCustomColorItem(0, iconType));
        }
        if (customColors.length > 1) {
            items.add(getCustomColorItem(1, iconType));
        }
        if (customColors.length > 2) {
            items.add(getCustomColorItem(2, iconType));
        }
        if (customColors.length > 3) {
            items.add(getCustomColorItem(3, iconType));
        }
        if (customColors.length > 4) {
            items.add(getCustomColorItem(4, iconType));
        } else {
            items.add(new ColorsAdapter.Item(
                getColorIcon(ETheme.itemBackgroundColor, IconType.ADD),
                new Runnable() {
                    @Override public void run() {
                        // The length is read at click time, so it follows the array last loaded by
                        // setupCustomColors.
                        selectedCustomColorIndex(customColors.length);
                    }
                }
            ));
        }
    }

    /**
     * In edit mode a tap opens the palette to change this slot; otherwise it selects the stored
     * colour.
     */
    public ColorsAdapter.Item getCustomColorItem(final int index, IconType iconType) {
        return new ColorsAdapter.Item(
            getColorIcon(Colors.fromHex(customColors[index]), iconType),
            new Runnable() {
                @Override public void run() {
                    if (isEditMode) {
                        startColorPalette(index);
                    } else {
                        selectedCustomColorIndex(index);
                    }
                }
            }
        );
    }

    private void selectColorIndex(int index) {
        this.selectedColor = Colors.fromHex(COLORS.get(index));
        onColorSelected();
    }

    /**
     * Both listeners are optional. The colour listener gets the colour, or a clear when
     * selectedColor is null, and then the dismiss listener runs.
     */
    private void onColorSelected() {
        if (mColorPickerListener != null) {
            if (selectedColor != null) {
                mColorPickerListener.saveButtonClick(selectedColor);
            } else {
                mColorPickerListener.clearButtonClick();
            }
        }
        if (mColorPickerDismissListener != null) {
            mColorPickerDismissListener.onDismiss();
        }
    }

    /**
     * The index is checked only when the listener runs the Runnable. An existing slot is selected
     * directly, while an index equal to the array length (the add swatch) opens the palette for a
     * new slot.
     */
    private void selectedCustomColorIndex(final int colorIndex) {
        if (mColorPickerListener != null) {
            mColorPickerListener.customColorClick(new Runnable() {
                @Override public void run() {
                    if (customColors.length > colorIndex) {
                        selectedColor = Colors.fromHex(customColors[colorIndex]);
                        onColorSelected();
                    } else {
                        startColorPalette(colorIndex);
                    }
                }
            });
        }
    }

    /**
     * Passes the slot's current hex value, or null for a new slot. The colour returned through
     * onNewColor is then selected and reported like any other.
     */
    private void startColorPalette(final int colorIndex) {
        if (mColorPickerListener != null) {
            mColorPickerListener.customColorClick(new Runnable() {
                @Override public void run() {
                    String color = customColors.length > colorIndex ? customColors[colorIndex] : null;
                    CustomColorPickerActivity.start(activity, colorIndex, color, new CustomColorPickerActivity.Listener() {
                        @Override public void onNewColor(String newColor) {
                            selectedColor = Colors.fromHex(newColor);
                            onColorSelected();
                        }
                    });
                }
            });
        }
    }

    public void setColorPickerListener(ColorPickerListener listener) {
        this.mColorPickerListener = listener;
    }

    public void setColorPickerDismissListener(ColorPickerDismissListener listener) {
        this.mColorPickerDismissListener = listener;
    }

    enum IconType {
        COLOR, EDIT, ADD, REMOVE
    }

    /**
     * Draws a filled circle of colorDiamenter pixels and overlays an icon sized as a fraction of
     * that diameter in dp: a quarter for edit and a third for add and remove. For example, 150px
     * at 3x density is 50dp, giving a 12dp edit icon or a 16dp add icon after integer division.
     * The edit icon uses a colour that contrasts with the swatch, while add and remove use the
     * theme value colour on the item background circle. COLOR gets no overlay.
     */
    public Drawable getColorIcon(@ColorInt int color, IconType type) {
        Bitmap bitmap = Images.getCircularColoredBitmap(colorDiamenter, color, -1, -1, -1, -1);
        if (type == IconType.EDIT) {
            Bitmap editIcon = Images.getBitmap(Icons.edit(Colors.getContrastColor(color), (int) Dimensions.convertPixelSizeToDp(colorDiamenter) / 4));
            bitmap = ImageUtils.overlay(bitmap, editIcon);
        } else if (type == IconType.ADD) {
            Bitmap addIcon = Images.getBitmap(Icons.add(ETheme.valueColor, (int) Dimensions.convertPixelSizeToDp(colorDiamenter) / 3));
            bitmap = ImageUtils.overlay(bitmap, addIcon);
        } else if (type == IconType.REMOVE) {
            Bitmap removeIcon = Images.getBitmap(Icons.close(ETheme.valueColor, (int) Dimensions.convertPixelSizeToDp(colorDiamenter) / 3));
            bitmap = ImageUtils.overlay(bitmap, removeIcon);
        }
        return Images.getDrawable(bitmap);
    }
}
