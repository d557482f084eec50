/*
 * Binds the activity's toolbar, floating button and recycler view from its view tree and clears
 * them again on unbind. The one-argument constructor searches the window's decor view;
 * findRequiredViewAsType fails when an id is missing or has the wrong view type, naming the field
 * in its message.
 */
package io.edo.edomobile.files;

import android.view.View;

import androidx.annotation.CallSuper;
import androidx.annotation.UiThread;
import androidx.appcompat.widget.Toolbar;
import androidx.recyclerview.widget.RecyclerView;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import com.google.android.material.floatingactionbutton.FloatingActionButton;

import io.edo.edomobile.R;

public class FilesGridActivity_ViewBinding implements Unbinder {
  private FilesGridActivity target;

  @UiThread
  public FilesGridActivity_ViewBinding(FilesGridActivity target) {
    this(target, target.getWindow().getDecorView());
  }

  @UiThread
  public FilesGridActivity_ViewBinding(FilesGridActivity target, View source) {
    this.target = target;

    target.mToolBar = Utils.findRequiredViewAsType(source, R.id.toolbar, "field 'mToolBar'", Toolbar.class);
    target.mFab = Utils.findRequiredViewAsType(source, R.id.fab, "field 'mFab'", FloatingActionButton.class);
    target.mRecyclerView = Utils.findRequiredViewAsType(source, R.id.my_recycler_view, "field 'mRecyclerView'", RecyclerView.class);
  }

  @Override
  @CallSuper
  public void unbind() {
    FilesGridActivity target = this.target;
    // The target is cleared on the first unbind, so a second call throws here.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.mToolBar = null;
    target.mFab = null;
    target.mRecyclerView = null;
  }
}
