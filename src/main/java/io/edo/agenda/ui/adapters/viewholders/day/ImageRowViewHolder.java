/*
 * Shows a file's thumbnail as one row in a day container, along with the page's attachment count;
 * tapping opens the file unless it belongs to a project. set inflates a new row, binds it and
 * appends it.
 */
package io.edo.agenda.ui.adapters.viewholders.day;

import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.cardview.widget.CardView;
import androidx.recyclerview.widget.RecyclerView;

import com.sydalio.android.Sydalio;

import io.edo.agenda.R;
import io.edo.db.EResource;
import io.edo.ui.thumbs.ThumbnailLoader;
import io.edo.ui.utils.EFileUtils;

public class ImageRowViewHolder extends RecyclerView.ViewHolder {

    public ImageView ivImage;
    public TextView tvAttachCount;
    public CardView cardView;

    public ImageRowViewHolder(final View view) {
        super(view);

        cardView = view.findViewById(R.id.card_view);
        ivImage = itemView.findViewById(R.id.iv_image);
        tvAttachCount = itemView.findViewById(R.id.tv_attach_count);
    }

    /**
     * The thumbnail is requested before the null check, so the loader receives imageContent even
     * when it is null.
     */
    public void setContent(final EResource pageResource, final EResource imageContent) {
        ThumbnailLoader loader = new ThumbnailLoader(true);
        loader.setImage(imageContent, ivImage, false);

        if (imageContent != null) {
            // The count is the page's total number of files, not just this one, and shows with a
            // leading space.
            final int attachedFilesCount = pageResource != null ? pageResource.getFilesCount() : 0;

            if (attachedFilesCount > 0) {
                Sydalio.setText(tvAttachCount, " " + attachedFilesCount);
                tvAttachCount.setVisibility(View.VISIBLE);
            } else {
                tvAttachCount.setVisibility(View.GONE);
            }
        } else {
            tvAttachCount.setVisibility(View.GONE);
        }
        // Files whose parent is of kind edo#project get no click listener, and a new holder per
        // call means none is inherited.
        if (imageContent != null && !imageContent.hasParentWithKind("edo#project")) {
            itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(final View v) {
                    EFileUtils.open(v.getContext(), ivImage, imageContent, "content");
                }
            });
        }
    }

    /**
     * Inflates list_item_small_image into llContainer without attaching, binds it, then appends
     * it, so rows appear in call order.
     */
    public static void set(EResource pageResource, EResource fileContent, LinearLayout llContainer, boolean inCard) {
        final LayoutInflater inflater = LayoutInflater.from(llContainer.getContext());
        ImageRowViewHolder pageImageHolder = new ImageRowViewHolder(inflater.inflate(R.layout.list_item_small_image, llContainer, false));
        pageImageHolder.setContent(pageResource, fileContent);

        llContainer.addView(pageImageHolder.itemView);
    }

}
