/*
 * Gallery page that displays one image file in a zoomable view. newInstance stores the file id in
 * the arguments, the base class resolves it to a resource in onCreate, and onCreateView loads the
 * image. Tapping the image toggles the host gallery's bars, and rotateImage turns the picture on
 * screen by 90 degrees.
 */
package io.edo.edomobile.gallery;

import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.Nullable;

import butterknife.BindView;

import io.edo.edomobile.R;
import io.edo.ui.thumbs.ThumbnailLoader;
import io.edo.ui.views.TouchImageView;
import io.edo.utils.ImageUtils;

public class FragmentImagePage extends FilePageBaseFragment {

    public static FragmentImagePage newInstance(String fileId) {

        FragmentImagePage f = new FragmentImagePage();

        Bundle args = new Bundle();
        args.putString(EXTRA_SELECTED_FILE_ID, fileId);
        f.setArguments(args);

        return f;
    }

    @BindView(R.id.iv_image)
    TouchImageView imageView;

    @Override
    public int getLayoutRes() {
        return R.layout.fragment_image_page;
    }

    @Override
    public View onCreateView(final View view,@Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        // The super call comes first so the progress holder exists before the image is loaded.
        final View finalView = super.onCreateView(view, container, savedInstanceState);

        if (file != null) {
            // Without a resource the view is left empty.
            new ThumbnailLoader(false).setImage(file, imageView, true);
        }

        imageView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Bars are toggled only when the page is hosted by GalleryActivity; otherwise taps
                // do nothing.
                if (c instanceof GalleryActivity) {
                    ((GalleryActivity) c).showHideBars();
                }
            }
        });

        return finalView;
    }

    /**
     * Rotates whatever is currently displayed, so each call adds 90 degrees and four calls bring
     * the image back to its starting orientation; only the view's bitmap is replaced, and nothing
     * happens before a drawable is set.
     */
    public void rotateImage() {
        Drawable d = imageView.getDrawable();
        if (d != null) {
            Bitmap b = ImageUtils.drawableToBitmap(d);
            imageView.setImageBitmap(ImageUtils.rotate(b, 90));
        }
    }
}
