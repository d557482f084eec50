/*
 * Base RecyclerView holder for thumbnail items, whose subclasses expose the ImageView that
 * receives the image. The resource constructor inflates the layout against the parent without
 * attaching it.
 */
package io.edo.ui.thumbs;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import androidx.recyclerview.widget.RecyclerView;

public abstract class BaseThumbHolder<ImageData> extends RecyclerView.ViewHolder {

	public BaseThumbHolder(View itemView) {
		super(itemView);
	}

	public BaseThumbHolder(int resid, ViewGroup parent) {
		this(LayoutInflater.from(parent.getContext()).inflate(resid, parent, false));
	}

	public abstract ImageView getImageView();
}
