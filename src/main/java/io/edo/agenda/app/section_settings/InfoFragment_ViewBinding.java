/*
 * Binds InfoFragment's five view fields to the views with matching ids under the given root, and
 * clears them again on unbind. Utils.findRequiredViewAsType throws if a view is missing or has the
 * wrong type, naming the field in the message. The target is held only between construction and
 * unbind.
 */
package io.edo.agenda.app.section_settings;

import android.view.View;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.CallSuper;
import androidx.annotation.UiThread;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import io.edo.agenda.R;

public class InfoFragment_ViewBinding implements Unbinder {
    private InfoFragment target;

    @UiThread
    public InfoFragment_ViewBinding(InfoFragment target, View source) {
        this.target = target;

        target.llContainer = Utils.findRequiredViewAsType(source, R.id.ll_container, "field 'llContainer'", LinearLayout.class);
        target.tvInfo = Utils.findRequiredViewAsType(source, R.id.tv_info, "field 'tvInfo'", TextView.class);
        target.btPrivacy = Utils.findRequiredViewAsType(source, R.id.bt_privacy, "field 'btPrivacy'", Button.class);
        target.btTerms = Utils.findRequiredViewAsType(source, R.id.bt_terms, "field 'btTerms'", Button.class);
        target.webView = Utils.findRequiredViewAsType(source, R.id.wv, "field 'webView'", WebView.class);
    }

    @Override
    @CallSuper
    public void unbind() {
        InfoFragment target = this.target;
        // A second unbind throws because the target was nulled by the first; the reference is
        // cleared before the fields so the binder is single-use.
        if (target == null) throw new IllegalStateException("Bindings already cleared.");
        this.target = null;

        target.llContainer = null;
        target.tvInfo = null;
        target.btPrivacy = null;
        target.btTerms = null;
        target.webView = null;
    }
}
