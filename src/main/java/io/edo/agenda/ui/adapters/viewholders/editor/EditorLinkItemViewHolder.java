/*
 * Binds a web link resource into an editor row: a thumbnail, a bold title and a subtitle, plus
 * menu and delete buttons. These buttons act on the link itself or, for reference rows, on the
 * reference. Theme text colors are applied once in the constructor through loadUITheme, not on
 * each bind.
 */
package io.edo.agenda.ui.adapters.viewholders.editor;

import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.Nullable;
import androidx.cardview.widget.CardView;

import com.sydalio.android.Sydalio;

import io.edo.agenda.R;
import io.edo.agenda.ui.utils.ContentMenu;
import io.edo.db.EResource;
import io.edo.edomobile.BaseActivity;
import io.edo.ui.thumbs.ThumbnailLoader;
import io.edo.ui.utils.ETheme;
import io.edo.ui.utils.Icons;
import io.edo.ui.views.TextViews;

//Viewholder for links
public class EditorLinkItemViewHolder extends ContentBaseViewHolder {

    public CardView cardView;
    public ImageView ivImage;
    public TextView tvTitle;
    public TextView tvSubtitle;

    public EditorLinkItemViewHolder(BaseActivity activity, View itemView) {
        super(activity, itemView);

        cardView = itemView.findViewById(R.id.card_view);
        ivImage = itemView.findViewById(R.id.iv_image);
        tvTitle = itemView.findViewById(R.id.tv_title);
        TextViews.setDefaultBoldTypeface(tvTitle);
        tvSubtitle = itemView.findViewById(R.id.tv_subtitle);

        loadUITheme();
    }

    @Override
    public void setContent(EResource parent, EResource resource, @Nullable EResource ref) {

        new ThumbnailLoader(0, true)
                .setImage(resource, ivImage, false);

        // Falls back to the generic link label when the resource has no name, and the subtitle
        // falls back to the web address when it has no text.
        if (resource.getName()!=null) Sydalio.setText(tvTitle, resource.getName());
        else Sydalio.setText(tvTitle, R.string.link);
        if (resource.getText()!=null) Sydalio.setText(tvSubtitle, resource.getText());
        else Sydalio.setText(tvSubtitle, resource.getWebLink());

        ibMenu.setVisibility(View.VISIBLE);
        // A reference row opens the reference menu built with no parent; a plain row opens the
        // content menu for this link under parent.
        ibMenu.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View itemView) {
                closeButtons();
                if (ref!=null) new ContentMenu(mActivity, null, ref).showForReference(itemView);
                else new ContentMenu(mActivity, parent, resource).show(itemView, false);
            }
        });

        // Reference rows get the unlink icon, plain rows the trash icon.
        if (ref!=null){
            ibDelete.setImageDrawable(Icons.unlink(-1,20));
        }else{
            ibDelete.setImageResource(R.mipmap.ic_option_trash);
        }
        // Each click first collapses the swiped buttons, then either removes the reference from
        // ref to this link or deletes the link itself.
        ibDelete.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View itemView) {
                closeButtons();
                if (ref!=null){
                    ContentMenu.removeReference(ref.getId(), resource.getId(), null);
                }else{
                    new ContentMenu(mActivity, parent, resource).delete(false);
                }
            }
        });

    }

    /**
     * Sets only the two text colors from the current ETheme values; calling it again picks up any
     * changed theme values.
     */
    public void loadUITheme(){
        tvTitle.setTextColor(ETheme.tintColor);
        tvSubtitle.setTextColor(ETheme.valueColor);
    }
}
