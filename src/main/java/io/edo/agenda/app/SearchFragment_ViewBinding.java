/*
 * Looks up the search icon, text field and input container by id in the given view and stores them
 * in SearchFragment's fields, then sets those fields back to null on unbind. The binding keeps the
 * fragment until unbind, so unbind must follow the constructor and may run only once.
 */
package io.edo.agenda.app;

import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;

import androidx.annotation.CallSuper;
import androidx.annotation.UiThread;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import io.edo.agenda.R;

/**
 * Binds the three view fields of SearchFragment and clears them on unbind.
 */
public class SearchFragment_ViewBinding implements Unbinder {
  private SearchFragment target;

  @UiThread
  public SearchFragment_ViewBinding(SearchFragment target, View source) {
    this.target = target;

    // Each lookup names its field in the text passed along, which appears in the error raised when
    // the view is absent.
    target.ivSearch = Utils.findRequiredViewAsType(source, R.id.iv_search, "field 'ivSearch'", ImageView.class);
    target.etSearch = Utils.findRequiredViewAsType(source, R.id.et_search, "field 'etSearch'", EditText.class);
    target.llTextInput = Utils.findRequiredViewAsType(source, R.id.ll_textInput, "field 'llTextInput'", LinearLayout.class);
  }

  @Override
  @CallSuper
  public void unbind() {
    SearchFragment target = this.target;
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    // Clearing target first makes any later unbind fail at the null check above.
    this.target = null;

    target.ivSearch = null;
    target.etSearch = null;
    target.llTextInput = null;
  }
}
