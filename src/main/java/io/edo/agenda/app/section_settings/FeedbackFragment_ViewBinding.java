/*
 * Finds the feedback screen's container, text field and send button by id in the given view and
 * assigns them to FeedbackFragment's fields; unbind releases them again. The binding holds the
 * fragment only between construction and the single allowed unbind, after which a repeat call
 * throws.
 */
package io.edo.agenda.app.section_settings;

import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;

import androidx.annotation.CallSuper;
import androidx.annotation.UiThread;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import io.edo.agenda.R;

/**
 * Binds the feedback screen's container, text field and send button.
 */
public class FeedbackFragment_ViewBinding implements Unbinder {
  private FeedbackFragment target;

  @UiThread
  public FeedbackFragment_ViewBinding(FeedbackFragment target, View source) {
    this.target = target;

    // The quoted field name labels the error if the id is missing or its view has another type.
    target.llContainer = Utils.findRequiredViewAsType(source, R.id.ll_container, "field 'llContainer'", LinearLayout.class);
    target.etText = Utils.findRequiredViewAsType(source, R.id.et_text, "field 'etText'", EditText.class);
    target.btSend = Utils.findRequiredViewAsType(source, R.id.bt_send, "field 'btSend'", Button.class);
  }

  @Override
  @CallSuper
  public void unbind() {
    FeedbackFragment target = this.target;
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    // Nulling target before the fields means a second unbind stops at the check above.
    this.target = null;

    target.llContainer = null;
    target.etText = null;
    target.btSend = null;
  }
}
