/*
 * Binds an image or file resource into an editor row. setContent loads the thumbnail, shows
 * progress and wires the menu and delete buttons. For files that are not raster images it also
 * adds a raised card with a title and a type/size subtitle. The bound resource is kept in content
 * so that resizeImageView, reached through setDrag, can size the image from it; setContent must
 * therefore run before setDrag. Sizes come from ThumbnailLoader, measured against the hosting
 * RecyclerView.
 */
package io.edo.agenda.ui.adapters.viewholders.editor;

import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.Nullable;
import androidx.cardview.widget.CardView;
import androidx.recyclerview.widget.RecyclerView;

import com.sydalio.android.Sydalio;

import io.edo.agenda.R;
import io.edo.agenda.ui.utils.ContentMenu;
import io.edo.db.EFiles;
import io.edo.db.EResource;
import io.edo.edomobile.BaseActivity;
import io.edo.ui.thumbs.ThumbnailLoader;
import io.edo.ui.utils.ETheme;
import io.edo.ui.utils.Icons;
import io.edo.ui.utils.UIUtils;
import io.edo.ui.utils.Views;
import io.edo.utils.FileInfo;
import io.edo.utils.MathUtils;

//Viewholder for images and files
public class EditorImageItemViewHolder extends ContentBaseViewHolder {

    /**
     * When true, or while dragging, the image uses the scaled list thumbnail size instead of the
     * forced full-width size.
     */
    boolean smallSize = false;

    public CardView cardView;
    public FrameLayout fl_image;
    public ImageView ivImage;
    public LinearLayout llLabel;
    public TextView tvTitle;
    public TextView tvSubtitle;

    public RecyclerView recyclerView;
    /**
     * Resource last bound by setContent; read by resizeImageView and by the menu click listener.
     */
    EResource content;

    public EditorImageItemViewHolder(final BaseActivity activity, RecyclerView recyclerView,  View itemView) {
        super(activity, itemView);
        this.recyclerView = recyclerView;

        cardView = itemView.findViewById(R.id.card_view);
        fl_image = itemView.findViewById(R.id.fl_image);
        ivImage = itemView.findViewById(R.id.iv_image);
        llLabel = itemView.findViewById(R.id.ll_label);
        tvTitle = itemView.findViewById(R.id.tv_title);
        tvSubtitle = itemView.findViewById(R.id.tv_subtitle);
    }

    @Override
    public void setContent(EResource parent, EResource file, @Nullable EResource ref) {
        content = file;

        setImage(file);

        showProgress(file);

        ibMenu.setVisibility(View.VISIBLE);
        // The listener reads the content field when clicked, while parent and ref are captured
        // from this call.
        ibMenu.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View itemView) {
                closeButtons();
                if (ref!=null) new ContentMenu(mActivity, null, ref).showForReference(itemView);
                else new ContentMenu(mActivity, parent, content).show(itemView, false);
            }
        });

        // A reference row unlinks rather than deletes, so delete shows the unlink icon; a plain
        // row shows the trash icon.
        if (ref!=null){
            ibDelete.setImageDrawable(Icons.unlink(-1,20));
        }else{
            ibDelete.setImageResource(R.mipmap.ic_option_trash);
        }
        // Removes the reference from ref to this file, or deletes the file from parent when the
        // row is not a reference.
        ibDelete.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View itemView) {
                closeButtons();
                if (ref!=null){
                    ContentMenu.removeReference(ref.getId(), content.getId(), null);
                }else{
                    new ContentMenu(mActivity, parent, file).delete(false);
                }
            }
        });

        // Raster images show the picture alone, with no elevation and no label. Every other file
        // gets a card elevated by 15dp with a title and subtitle.
        if (!EFiles.isImageRaster(file)) {
            cardView.setCardElevation(UIUtils.convertDpToPixel(cardView.getContext(), 15));
            llLabel.setVisibility(View.VISIBLE);
            llLabel.setBackgroundColor(ETheme.itemBackgroundColor);
            Sydalio.setText(tvTitle, file.getTitle());
            tvTitle.setTextColor(ETheme.tintColor);

            String desc = EFiles.getTypeForTextView(file);
            String size = null;
            // A size of zero or less is treated as unknown and left out of the subtitle.
            if (file.getSize()>0){
                size = FileInfo.humanReadableByteCount(file.getSize());
            }
            // With type D and size S the subtitle is "D - S". With only a type it is D, with only
            // a size it is S, and with neither it is an empty string.
            if (desc!=null && size!=null) desc +=" - "+size;
            else if (desc!=null){}
            else if (size!=null) desc = size;
            else desc = "";
            Sydalio.setText(tvSubtitle, desc);

            tvSubtitle.setTextColor(ETheme.valueColor);
        }else{
            cardView.setCardElevation(0f);
            llLabel.setVisibility(View.GONE);
        }

    }

    /**
     * Dragging or smallSize picks the scaled list size. Otherwise the width is forced to fit the
     * RecyclerView minus the editor horizontal margin. The overlay gets the same frame so it
     * covers the image exactly.
     */
    public void resizeImageView(boolean drag){
        MathUtils.Size size;
        if (smallSize || drag){
            size = ThumbnailLoader.getListThumbSizeScaled(content, recyclerView);
        }else{
            int margin = (int) (ivImage.getResources().getDimension(R.dimen.editor_item_horizontal_margin));
            size = ThumbnailLoader.getListThumbSizeForceWidth(content, recyclerView, margin);
        }
        Views.setFrame(ivImage, size.width, size.height);
        Views.setFrame(flOverlay, size.width, size.height);
    }

    /**
     * The image is resized after the handle is toggled, so it takes the compact size while
     * dragging and the wide size afterwards.
     */
    @Override
    public void setDrag(boolean visible) {
        super.setDrag(visible);
        resizeImageView(visible);
    }

    /**
     * A new loader is created for each bind, and the thumbnail request is made for this ivImage.
     */
    private void setImage(EResource file){
        new ThumbnailLoader(ivImage.getResources().getColor(R.color.edo_black), true).setImage(file, ivImage, false);
    }
}
