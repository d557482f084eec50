/*
 * Extends the image page binding: the super constructor binds imageView, then this class binds the
 * web view, progress bar and open-with views. Unbind clears these fields and then calls
 * super.unbind to clear imageView, so on a second call this class's own check throws first.
 */
package io.edo.edomobile.gallery;

import android.view.View;
import android.webkit.WebView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.annotation.UiThread;

import butterknife.internal.Utils;

import com.google.android.material.floatingactionbutton.FloatingActionButton;

import io.edo.edomobile.R;

public class FragmentWebViewPage_ViewBinding extends FragmentImagePage_ViewBinding {
  private FragmentWebViewPage target;

  @UiThread
  public FragmentWebViewPage_ViewBinding(FragmentWebViewPage target, View source) {
    super(target, source);

    // Keeps its own reference because the parent binding's target field is private.
    this.target = target;

    target.webView = Utils.findRequiredViewAsType(source, R.id.wv, "field 'webView'", WebView.class);
    target.progressBar = Utils.findRequiredViewAsType(source, R.id.progressBar, "field 'progressBar'", ProgressBar.class);
    target.llOpenWith = Utils.findRequiredViewAsType(source, R.id.ll_openWith, "field 'llOpenWith'", LinearLayout.class);
    target.tvOpenWith = Utils.findRequiredViewAsType(source, R.id.tv_openWith, "field 'tvOpenWith'", TextView.class);
    target.fabOpenWith = Utils.findRequiredViewAsType(source, R.id.fab_openWith, "field 'fabOpenWith'", FloatingActionButton.class);
  }

  @Override
  public void unbind() {
    FragmentWebViewPage target = this.target;
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.webView = null;
    target.progressBar = null;
    target.llOpenWith = null;
    target.tvOpenWith = null;
    target.fabOpenWith = null;

    super.unbind();
  }
}
