/*
 * Hosts a PageEditorFragment for one page date in an editor-style screen. Launch options are
 * passed as extras and handed to the fragment unchanged as its arguments. After a configuration
 * change the fragment restored by the fragment manager is reused, and no new one is created.
 */
package io.edo.agenda.app.content_editors;

import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.view.View;

import com.sydalio.android.Sydalio;

import io.edo.agenda.R;
import io.edo.edomobile.BaseActivity;
import io.edo.ui.utils.Activities;

public class PageEditorActivity extends BaseActivity {

    PageEditorFragment fragment;

    /**
     * With a source view, the activity opens with a clip reveal from that view; with a null view
     * it starts without that transition. NEW_TASK lets a non-activity context start it.
     */
    public static void start(Context context, long pageDate, boolean openKeyboard, View view) {
        Intent intent = new Intent(context, PageEditorActivity.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        intent.putExtra("pageDate", pageDate);
        intent.putExtra("openKeyboard", openKeyboard);
        if (view != null)
            Activities.startActivityWithClipRevealTransition(context, intent, view);
        else
            context.startActivity(intent);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_page_editor);

        // On Lollipop and later the enter transition waits until startPostponedEnterTransition is
        // called.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            postponeEnterTransition();
        }

        loadUITheme();

        Bundle arguments = new Bundle();
        // The fragment gets the intent extras (pageDate, openKeyboard) as its arguments. If there
        // is no intent, it gets an empty bundle.
        if (getIntent() != null) {
            arguments = getIntent().getExtras();
        }

        // On recreation the restored fragment is kept.
        if(savedInstanceState != null){
            fragment = (PageEditorFragment) getSupportFragmentManager().findFragmentById(R.id.item_detail_container);
        }
        // A fragment is created and committed only when none was restored, so a recreation does
        // not stack a second fragment in the container.
        if(fragment == null){
            fragment = PageEditorFragment.newInstance(null, false);
            fragment.setArguments(arguments);
            getSupportFragmentManager().beginTransaction()
                    .replace(R.id.item_detail_container, fragment)
                    .commit();
        }
    }

    @Override
    public ActivityStyle getActivityStyleType() {
        return ActivityStyle.editor;
    }


    @Override
    public void loadUITheme() {
        super.loadUITheme();
    }

    @Override
    protected void attachBaseContext(Context newBase) {
        // wrap the context with Sydalio
        super.attachBaseContext(Sydalio.wrap(newBase));
    }
}
