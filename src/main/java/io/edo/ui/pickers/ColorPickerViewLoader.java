/*
 * Binds the colour picker layout found under a root view: the header titles, the edit and done
 * buttons, and a grid of swatches. Button taps go to an optional ColorPickerViewListener.
 * loadItems installs a grid layout manager and a ColorsAdapter. reloadItems reuses that adapter,
 * so it only works after loadItems has run. Each Item pairs an optional drawable with an optional
 * Runnable that runs when its cell is tapped.
 */
package io.edo.ui.pickers;

import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.sydalio.android.Sydalio;

import io.edo.edomobile.R;
import io.edo.ui.utils.ETheme;
import io.edo.ui.utils.Icons;

import java.util.ArrayList;
import java.util.List;

public class ColorPickerViewLoader {
    private LinearLayout llColorPicker;
    public TextView tvTitleSmall;
    private TextView tvTitleLarge;

    public ImageButton editButton;
    private RecyclerView mRecyclerView;
    private ImageButton doneButton;
    ColorsAdapter adapter;
    ColorPickerViewListener mColorPickerViewListener;

    /**
     * The titles start as "select" and "color". ColorPicker later switches the small title while
     * it is in edit mode.
     */
    public ColorPickerViewLoader(View rootView) {
        llColorPicker = (LinearLayout) rootView.findViewById(R.id.ll_colorPicker);
        llColorPicker.setBackgroundColor(ETheme.backgroundColor);

        tvTitleSmall = (TextView) rootView.findViewById(R.id.tv_titleSmall);
        Sydalio.setText(tvTitleSmall, R.string.select);
        tvTitleLarge = (TextView) rootView.findViewById(R.id.tv_titleLarge);
        Sydalio.setText(tvTitleLarge, R.string.color);

        editButton = (ImageButton) rootView.findViewById(R.id.bt_edit);
        editButton.setImageDrawable(Icons.edit(Color.WHITE, 15));
        editButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (mColorPickerViewListener != null) {
                    mColorPickerViewListener.onEditClick();
                }
            }
        });

        mRecyclerView = (RecyclerView) rootView.findViewById(R.id.recyclerView);

        doneButton = (ImageButton) rootView.findViewById(R.id.bt_done);
        doneButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (mColorPickerViewListener != null) {
                    mColorPickerViewListener.onDoneClick();
                }
            }
        });
    }

    public View getView() {
        return llColorPicker;
    }

    /**
     * numberOfColumns sets the grid width in cells; ColorPicker passes 6, matching its swatch
     * sizing.
     */
    public void loadItems(List<ColorsAdapter.Item> items, int numberOfColumns) {
        mRecyclerView.setLayoutManager(
            new GridLayoutManager(mRecyclerView.getContext(), numberOfColumns)
        );
        adapter = new ColorsAdapter(items);
        mRecyclerView.setAdapter(adapter);
    }

    public void reloadItems (List<ColorsAdapter.Item> items) {
        // ColorPicker passes the same list it already gave the adapter, so this assignment changes
        // nothing and notifyDataSetChanged makes every cell rebind.
        adapter.items = items;
        adapter.notifyDataSetChanged();
    }

    public void setColorPickerViewListener(ColorPickerViewListener listener) {
        this.mColorPickerViewListener = listener;
    }

    public interface ColorPickerViewListener {
        void onEditClick();
        void onDoneClick();
    }

    /**
     * Keeps a reference to the caller's list rather than a copy, so changes to that list show once
     * the adapter is notified.
     */
    public static class ColorsAdapter extends RecyclerView.Adapter<ColorsAdapter.ViewHolder> {
        List<Item> items = new ArrayList<>();

        public ColorsAdapter(List<Item> items) {
            this.items = items;
        }

        @NonNull
        @Override
        public ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
            // Inflated with the parent for layout params but not attached, because RecyclerView
            // adds the view itself.
            View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.grid_item_image, parent, false);
            return new ViewHolder(view);
        }

        @Override
        public void onBindViewHolder(@NonNull ViewHolder holder, int index) {
            holder.setContent(items.get(index));
        }

        @Override
        public int getItemCount() {
            return items.size();
        }

        public static class ViewHolder extends RecyclerView.ViewHolder {
            public ImageView iv;

            public ViewHolder(View view) {
                super(view);
                iv = view.findViewById(R.id.iv_image);
            }

            /**
             * Holders are reused for different items, so both branches must run to reset the image
             * visibility from the previous item.
             */
            public void setContent(final Item item) {
                if (item.drawable != null) {
                    iv.setVisibility(View.VISIBLE);
                    iv.setImageDrawable(item.drawable);
                } else {
                    iv.setVisibility(View.GONE);
                }
                // A click listener is set only when there is an action. Otherwise any listener the
                // holder already had is cleared.
                if (item.action != null) {
                    itemView.setOnClickListener(new View.OnClickListener() {
                        @Override public void onClick(View v) {
                            item.action.run();
                        }
                    });
                } else {
                    itemView.setOnClickListener(null);
                }
            }
        }

        /**
         * Either field may be null: with no drawable the image is hidden, and with no action the
         * cell does not respond to clicks.
         */
        public static class Item {
            private Drawable drawable;
            private Runnable action;

            public Item(Drawable drawable, Runnable action) {
                this.drawable = drawable;
                this.action = action;
            }
        }
    }
}
