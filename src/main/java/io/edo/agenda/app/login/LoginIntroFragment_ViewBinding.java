/*
 * Connects LoginIntroFragment's three button fields to views found by id under a given root view
 * and clears them on unbind. The constructor fills the fields, and unbind can run only once.
 */
package io.edo.agenda.app.login;

import android.view.View;
import android.widget.Button;

import androidx.annotation.CallSuper;
import androidx.annotation.UiThread;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import io.edo.agenda.R;

public class LoginIntroFragment_ViewBinding implements Unbinder {
  private LoginIntroFragment target;

  @UiThread
  public LoginIntroFragment_ViewBinding(LoginIntroFragment target, View source) {
    this.target = target;

    // Each lookup throws if the id is missing under source or the view is not a Button; the quoted
    // field name goes into that error message.
    target.signUp = Utils.findRequiredViewAsType(source, R.id.bt_createAccount, "field 'signUp'", Button.class);
    target.signIn = Utils.findRequiredViewAsType(source, R.id.bt_signIn, "field 'signIn'", Button.class);
    target.signInButtonGoogle = Utils.findRequiredViewAsType(source, R.id.signInButton_google, "field 'signInButtonGoogle'", Button.class);
  }

  @Override
  @CallSuper
  public void unbind() {
    LoginIntroFragment target = this.target;
    // The first unbind nulls target, so a second call throws instead of silently doing nothing.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    // Nulling the fields leaves the fragment with no references to the old views.
    target.signUp = null;
    target.signIn = null;
    target.signInButtonGoogle = null;
  }
}
