/*
 * Renders rows of options. Each row shows a colored dot or a drawable icon, a name and an optional
 * value, and can add a checkbox switcher, a separate tap action on the value, dimming when
 * disabled, and a highlight when selected. A non-empty long description takes over the row,
 * replacing the name text and hiding the value and the checkbox. The OptionItem constructors
 * decide which of these modes a row uses; switcher rows are marked by a single-space value and
 * isSwitcher.
 */
package io.edo.agenda.ui.adapters;

import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.view.View;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.sydalio.android.Sydalio;

import io.edo.agenda.R;
import io.edo.ui.adapters.BaseAdapterRV;
import io.edo.ui.utils.ETheme;
import io.edo.ui.utils.Icons;
import io.edo.ui.utils.Views;
import io.edo.utils.Images;
import io.edo.utils.Strings;

import java.util.List;

public class OptionsAdapter extends BaseAdapterRV<OptionsAdapter.OptionItem, OptionsAdapter.OptionViewHolder> {

    public OptionsAdapter(RecyclerView recyclerView, List<OptionItem> dataSet) {
        super(recyclerView, dataSet);
    }

    @Override
    public OptionViewHolder getViewHolder(View view, int viewType) {
        return new OptionViewHolder(view);
    }

    @Override
    public void onBindViewHolder(OptionViewHolder holder, OptionItem item, int position) {
        holder.setContent(item);
    }

    @Override
    public int getLayoutRes(int viewType) {
        return R.layout.list_item_option;
    }

    public class OptionViewHolder extends RecyclerView.ViewHolder {
        /**
         * Theme colors are captured when the holder is created and reapplied on every bind. They
         * are public, so callers may override them per holder.
         */
        public int titleColor = ETheme.tintColor;
        public int valueColor = ETheme.valueColor;

        ImageView ivIcon;
        TextView tvName;
        TextView tvValue;

        CheckBox checkBox;
        /**
         * The BLUE initializer is always overwritten with the theme accent color in the
         * constructor.
         */
        public int selectedColor = Color.BLUE;

        public OptionViewHolder(View v) {
            super(v);
            selectedColor = ETheme.accentColor;
            ivIcon = (ImageView) v.findViewById(R.id.imageView);
            tvName = (TextView) v.findViewById(R.id.tv_name);
            tvValue = (TextView) v.findViewById(R.id.tv_value);
            // The layout may lack the checkbox, which is why every later use checks it for null.
            checkBox = (CheckBox) v.findViewById(R.id.cb);
        }

        public void setContent(OptionItem item) {
            loadUITheme();

            // A color of -1 means "no dot"; any other color takes precedence over the item's
            // image.
            if (item.color != -1) {
                Views.setTintColor(ivIcon, item.color);
                ivIcon.setImageDrawable(Icons.circleFilled(item.color, 25));
                ivIcon.setVisibility(View.VISIBLE);
            } else if (item.image != null) {
                Views.setTintColor(ivIcon, ETheme.listIconColor);
                ivIcon.setImageDrawable(item.image);
                ivIcon.setVisibility(View.VISIBLE);
            } else
                ivIcon.setVisibility(View.GONE);

            tvName.setVisibility(View.VISIBLE);
            Sydalio.setText(tvName, item.name);
            if (item.value != null) {
                Sydalio.setText(tvValue, item.value);
                tvValue.setVisibility(View.VISIBLE);
            } else {
                Sydalio.setText(tvValue, null);
                tvValue.setVisibility(View.GONE);
            }

            // The listener, clickability and background are set or cleared on every bind, so a
            // recycled row never keeps a previous item's second action.
            if (item.secondAction != null) {
                tvValue.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        item.secondAction.run();
                    }
                });
                tvValue.setClickable(true);
                Views.setDefaultBackground(tvValue, false);
            } else {
                tvValue.setOnClickListener(null);
                tvValue.setClickable(false);
                tvValue.setBackgroundColor(Color.TRANSPARENT);
            }

            // Base colors are restored before the selection check, so a recycled row loses a
            // previous selection highlight.
            tvName.setTextColor(titleColor);
            tvValue.setTextColor(valueColor);

            // Disabled rows are drawn at 0.3 alpha and get no selection color. A selected row
            // highlights the value when it is non-empty and otherwise the name.
            if (item.isEnabled) {
                itemView.setAlpha(1f);
                if (item.isSelected) {
                    if (Strings.isNotEmpty(item.value))
                        tvValue.setTextColor(selectedColor);
                    else
                        tvName.setTextColor(selectedColor);
                }
            } else
                itemView.setAlpha(0.3f);

            if (checkBox != null) {
                // The checkbox only mirrors isSelected and is not clickable itself.
                if (item.isSwitcher) {
                    checkBox.setVisibility(View.VISIBLE);
                    checkBox.setEnabled(true);
                    checkBox.setClickable(false);
                    checkBox.setChecked(item.isSelected);
                } else {
                    checkBox.setVisibility(View.GONE);
                    checkBox.setEnabled(false);
                    checkBox.setClickable(false);
                }
            }

            // This runs last so that a long description wins over the name, value and checkbox set
            // above.
            if (Strings.isNotEmpty(item.longDescription)) {
                Sydalio.setText(tvName, item.longDescription);
                tvValue.setVisibility(View.GONE);
                if (checkBox != null)
                    checkBox.setVisibility(View.GONE);
            }
        }

        public void loadUITheme() {
            tvName.setTextColor(titleColor);
            tvValue.setTextColor(valueColor);
            Views.setTintColor(checkBox, ETheme.tintColor);
        }

    }

    public static class OptionItem {
        /**
         * Every constructor overwrites this with its action argument.
         */
        public Integer action = -1;
        public Drawable image;
        public String name;
        public String value;
        /**
         * -1 leaves the row without a colored dot.
         */
        public int color = -1;
        public boolean isEnabled = true;
        public boolean isSelected = false;

        public boolean isSwitcher = false;
        public Runnable secondAction;

        public String longDescription = null;

        public OptionItem(Drawable image, String name, String value, int action) {
            this.image = image;
            this.name = name;
            this.value = value;
            this.action = action;
        }

        public OptionItem(int image, String name, String value, int action) {
            this.image = Images.getDrawable(image);
            this.name = name;
            this.value = value;
            this.action = action;
        }

        public OptionItem(int image, String name, String value, int action, Runnable secondAction) {
            this.image = Images.getDrawable(image);
            this.name = name;
            this.value = value;
            this.action = action;
            this.secondAction = secondAction;
        }

        public OptionItem(String name, String value, int action) {
            this.name = name;
            this.value = value;
            this.action = action;
        }

        /**
         * The value is a single space rather than null, so setContent keeps tvValue visible on
         * switcher rows.
         */
        public OptionItem(int image, String name, boolean value, int action) {
            this.image = Images.getDrawable(image);
            this.name = name;
            this.value = " ";
            this.action = action;
            this.isSelected = value;
            this.isSwitcher = true;
        }

        public OptionItem(Drawable image, String name, boolean value, int action) {
            this.image = image;
            this.name = name;
            this.value = " ";
            this.action = action;
            this.isSelected = value;
            this.isSwitcher = true;
        }

        /**
         * Description-only rows have no name or value; setContent shows the description in the
         * name field instead.
         */
        public OptionItem(Drawable image, String description, int action) {
            this.image = image;
            this.longDescription = description;
            this.action = action;
        }
    }
}
