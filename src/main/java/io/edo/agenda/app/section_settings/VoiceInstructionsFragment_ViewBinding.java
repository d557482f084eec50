/*
 * Binds VoiceInstructionsFragment's title text and collapsing header by id under the given root,
 * throwing if either is missing or of the wrong type. unbind nulls both fields and then refuses a
 * second call.
 */
package io.edo.agenda.app.section_settings;

import android.view.View;
import android.widget.TextView;

import androidx.annotation.CallSuper;
import androidx.annotation.UiThread;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import com.google.android.material.appbar.CollapsingToolbarLayout;

import io.edo.agenda.R;

public class VoiceInstructionsFragment_ViewBinding implements Unbinder {
  private VoiceInstructionsFragment target;

  @UiThread
  public VoiceInstructionsFragment_ViewBinding(VoiceInstructionsFragment target, View source) {
    this.target = target;

    target.tvInstructionsTitle = Utils.findRequiredViewAsType(source, R.id.tv_instructions_title, "field 'tvInstructionsTitle'", TextView.class);
    target.llHeader = Utils.findRequiredViewAsType(source, R.id.toolbar_layout, "field 'llHeader'", CollapsingToolbarLayout.class);
  }

  @Override
  @CallSuper
  public void unbind() {
    VoiceInstructionsFragment target = this.target;
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    // The target is cleared first, so a repeated unbind hits the check above and throws.
    this.target = null;

    target.tvInstructionsTitle = null;
    target.llHeader = null;
  }
}
