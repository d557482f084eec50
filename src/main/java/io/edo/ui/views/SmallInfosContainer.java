/*
 * Builds a row of small rounded badges, each a card holding an optional icon followed by optional
 * text. The outer object owns a LinearLayout. addItems either gives every Item its own
 * InfoContainerView card or puts all Items into one card. Colors are read from the object's
 * background and tint fields at the moment items are added, so the color setters must be called
 * before addItems to take effect, and cards already added keep their colors. Sizes come from
 * static pixel values computed once from dp when the class loads.
 */
package io.edo.ui.views;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.ColorInt;
import androidx.cardview.widget.CardView;

import com.sydalio.android.Sydalio;

import io.edo.edomobile.R;
import io.edo.ui.utils.ETheme;
import io.edo.ui.utils.Views;
import io.edo.utils.Colors;
import io.edo.utils.Dimensions;
import io.edo.utils.Lists;

import java.util.List;

/**
 * Container view for small infos
 */
public class SmallInfosContainer {

    /**
     * Pixel sizes converted from dp once: 15dp is the card height, 10dp the icon side, and 5dp the
     * gap after each card, halved for the space before text.
     */
    public static int MAX_CONTAINER_HEIGHT = (int) Dimensions.convertDpToPixelSize(15);
    public static int MAX_CONTENT_HEIGHT = (int) Dimensions.convertDpToPixelSize(10);
    public static int SEPARATOR_SIZE = (int) Dimensions.convertDpToPixelSize(5);

    /**
     * Defaults are read from ETheme when the object is created and change only through the setters
     * below.
     */
    @ColorInt int backgroundColor = ETheme.tintColor;
    @ColorInt int tintColor = ETheme.backgroundColor;
    Context context;

    private ViewGroup container;

    public SmallInfosContainer(Context context) {
        // A LinearLayout keeps its default horizontal orientation, so the cards line up in a row.
        container = new LinearLayout(context);
    }

    public SmallInfosContainer removeAllViews() {
        container.removeAllViews();
        return this;
    }

    /**
     * Appends without clearing, so call removeAllViews first to replace the content. An empty list
     * adds nothing. For example, three items with separateItems true give three cards, and with
     * false give one card holding up to six child views.
     */
    public SmallInfosContainer addItems(List<Item> items, boolean separateItems) {
        if (Lists.size(items) > 0) {
            if (separateItems) {
                for (SmallInfosContainer.Item item : items) {
                    container.addView(new InfoContainerView(tintColor).setItem(item)
                            .setBackgroundColor(backgroundColor)
                            .getView());
                }
            } else {
                container.addView(new InfoContainerView(tintColor).setItems(items)
                        .setBackgroundColor(backgroundColor)
                        .getView());
            }
        }
        return this;
    }

    public void setItemsBackgroundColor(int backgroundColor) {
        this.backgroundColor = backgroundColor;
    }

    public void setItemsTintColor(int tintColor) {
        this.tintColor = tintColor;
    }

    /**
     * Both colors come from one main color: the background by the rule in getBackgroundColorFrom,
     * then a tint chosen to stand out against that background.
     */
    public void setItemsColorsFrom(@ColorInt int mainColor) {
        this.backgroundColor = getBackgroundColorFrom(mainColor);
        // The tint is derived from the background computed on the line above.
        this.tintColor = getTintColorFromBackgroundColor(this.backgroundColor);
    }

    public ViewGroup getView() {
        return container;
    }

    /**
     * Zero, which is transparent black, is treated as no color and replaced by the theme item
     * background. A light color is darkened by 10 and a dark one lightened by 35, using the
     * amounts as Colors interprets them.
     */
    @ColorInt public static int getBackgroundColorFrom(@ColorInt int tintColor) {
        if (tintColor == 0)
            tintColor = ETheme.itemBackgroundColor;
        return Colors.isLight(tintColor)
                ? Colors.darker(tintColor, 10)
                : Colors.lighter(tintColor, 35);
    }

    @ColorInt public static int getTintColorFromBackgroundColor(@ColorInt int backgroundColor) {
        // Picks whichever of the two fixed tint colors Colors judges visible against the given
        // background.
        return Colors.getVisibleColor(backgroundColor, Colors.tintColorPrimary, Colors.tintColorSecondary);
    }

    /**
     * An entry with an image, text or both. A null field is skipped when drawn, so an Item with
     * neither produces an empty card.
     */
    public static class Item {
        public Drawable image;
        public String text;
        @ColorInt int backgroundColor;
        public Item(Drawable image, String text) {
            // Delegates to the image constructor, then sets the text.
            this(image);
            this.text = text;
        }
        public Item(Drawable image) {
            this.image = image;
        }
        public Item(String text) {
            this.text = text;
        }
    }

    public static class InfoTextView {
        /**
         * Field initializers run before the constructor body, so the layout is already inflated
         * and tvText found when the constructor styles it.
         */
        public View rootView = Views.load(R.layout.layout_small_info_text);
        public TextView tvText = (TextView) rootView.findViewById(R.id.tv_text);
        public InfoTextView() {
            TextViews.setDefaultBoldTypeface(tvText);
            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
            // Half the separator sits between the icon and the text; integer division rounds down,
            // so 10 px gives 5 px and 11 px also gives 5 px.
            params.leftMargin = SEPARATOR_SIZE / 2;
            tvText.setLayoutParams(params);
        }
        public InfoTextView setTintColor(@ColorInt int color) {
            tvText.setTextColor(color);
            return this;
        }
        public InfoTextView set(String text) {
            Sydalio.setText(tvText, text);
            return this;
        }
        public View getView() {
            return rootView;
        }
    }

    public static class InfoImageView {
        public View rootView = Views.load(R.layout.layout_small_info_image);
        public ImageView ivImage = (ImageView) rootView.findViewById(R.id.iv_image);
        public InfoImageView() {
            // The icon view is a fixed square of MAX_CONTENT_HEIGHT on each side, whatever the
            // drawable's own size.
            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(MAX_CONTENT_HEIGHT, MAX_CONTENT_HEIGHT);
            ivImage.setLayoutParams(params);
        }
        public InfoImageView setTintColor(@ColorInt int color) {
            Views.setTintColor(ivImage, color);
            return this;
        }
        public InfoImageView set(Drawable image) {
            ivImage.setImageDrawable(image);
            return this;
        }
        public View getView() {
            return rootView;
        }

    }

    public static class InfoContainerView {
        @ColorInt public int tintColor;
        public View rootView;
        private CardView cardView;
        public ViewGroup container;

        /**
         * The tint is fixed for this card and applied to each child as it is added. The background
         * is set separately through setBackgroundColor.
         */
        public InfoContainerView(@ColorInt int tintColor) {
            this.tintColor = tintColor;
            rootView = Views.load(R.layout.layout_small_info_container);
            cardView = (CardView) rootView.findViewById(R.id.card_view);
            container = (ViewGroup) rootView.findViewById(R.id.ll_container);
            // The card is MAX_CONTAINER_HEIGHT tall and as wide as its content, centered in the
            // row, with SEPARATOR_SIZE after it before the next card.
            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, MAX_CONTAINER_HEIGHT);
            params.rightMargin = SEPARATOR_SIZE;
            params.gravity = Gravity.CENTER;
            cardView.setLayoutParams(params);
        }

        public InfoContainerView setBackgroundColor(@ColorInt int backgroundColor) {
            cardView.setCardBackgroundColor(backgroundColor);
            return this;
        }

        public InfoContainerView setItems(List<Item> items) {
            // Clearing first makes setItems and setItem replace the card's content, while addItem
            // appends to it.
            container.removeAllViews();
            if (Lists.size(items) > 0) {
                for (Item item : items) {
                    addItem(item);
                }
            }
            return this;
        }

        public InfoContainerView setItem(Item item) {
            container.removeAllViews();
            addItem(item);
            return this;
        }

        public InfoContainerView addItem(Item item) {
            // The image is added before the text, so a combined item reads icon then label.
            if (item.image != null) {
                container.addView(new InfoImageView().setTintColor(tintColor).set(item.image).getView());
            }
            if (item.text != null) {
                container.addView(new InfoTextView().setTintColor(tintColor).set(item.text).getView());
            }
            return this;
        }

        public View getView() {
            return rootView;
        }
    }

}
