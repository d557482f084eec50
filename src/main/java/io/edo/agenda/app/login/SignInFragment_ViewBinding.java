/*
 * Sets and clears SignInFragment's create-account and forgot-password button fields by finding
 * them by id under a root view.
 */
package io.edo.agenda.app.login;

import android.view.View;
import android.widget.Button;

import androidx.annotation.CallSuper;
import androidx.annotation.UiThread;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import io.edo.agenda.R;

public class SignInFragment_ViewBinding implements Unbinder {
  private SignInFragment target;

  @UiThread
  public SignInFragment_ViewBinding(SignInFragment target, View source) {
    this.target = target;

    // Each lookup throws if the id is missing or the view is not a Button, and the error names the
    // field.
    target.signUp = Utils.findRequiredViewAsType(source, R.id.bt_createAccount, "field 'signUp'", Button.class);
    target.forgotPassword = Utils.findRequiredViewAsType(source, R.id.bt_forgotPassword, "field 'forgotPassword'", Button.class);
  }

  @Override
  @CallSuper
  public void unbind() {
    SignInFragment target = this.target;
    // Calling unbind twice throws, since target is nulled on the first call.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.signUp = null;
    target.forgotPassword = null;
  }
}
