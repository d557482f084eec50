/*
 * Fills and clears SignUpFragment's sign-in button and its terms and privacy labels from views
 * found by id under a root view; unbind can run only once.
 */
package io.edo.agenda.app.login;

import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import androidx.annotation.CallSuper;
import androidx.annotation.UiThread;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import io.edo.agenda.R;

public class SignUpFragment_ViewBinding implements Unbinder {
  private SignUpFragment target;

  @UiThread
  public SignUpFragment_ViewBinding(SignUpFragment target, View source) {
    this.target = target;

    // Each lookup throws if the id is absent or the view is not the requested class, a Button here
    // and a TextView for the two labels.
    target.signIn = Utils.findRequiredViewAsType(source, R.id.bt_signIn, "field 'signIn'", Button.class);
    target.tvTerms = Utils.findRequiredViewAsType(source, R.id.tv_terms, "field 'tvTerms'", TextView.class);
    target.tvPrivacy = Utils.findRequiredViewAsType(source, R.id.tv_privacy, "field 'tvPrivacy'", TextView.class);
  }

  @Override
  @CallSuper
  public void unbind() {
    SignUpFragment target = this.target;
    // The first unbind nulls target, so a repeat call throws IllegalStateException.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    // Nulling the fields leaves the fragment with no references to the old views.
    target.signIn = null;
    target.tvTerms = null;
    target.tvPrivacy = null;
  }
}
