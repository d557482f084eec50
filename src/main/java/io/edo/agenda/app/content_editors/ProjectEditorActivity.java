/*
 * Hosts the project editor screen. The static start and getIntent helpers build an intent carrying
 * the project id and an optional page date. onCreate then places a ProjectEditorFragment in
 * R.id.item_detail_container, with those extras as the fragment's arguments. On Lollipop and later
 * the enter transition is postponed, leaving the hosted fragment to resume it once its views are
 * ready.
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

public class ProjectEditorActivity extends BaseActivity {

    ProjectEditorFragment fragment;

    public static void start(Context context, String projectId, View v){
        start(context, projectId, null, v);
    }

    /**
     * With a source view the launch animates as a clip reveal from that view; with a null view it
     * is a plain startActivity.
     */
    public static void start(Context context, String projectId, Long pageDate, View v){
        Intent intent = getIntent(context, projectId, pageDate);
        if(v != null){
            Activities.startActivityWithClipRevealTransition(context, intent, v);
        }else{
            context.startActivity(intent);
        }
    }

    public static Intent getIntent(Context context, String projectId, Long pageDate) {
        Intent intent = new Intent(context, ProjectEditorActivity.class);
        // NEW_TASK lets callers start this activity from a context that is not itself an activity.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        intent.putExtra("projectId", projectId);
        // A Long argument resolves to the Serializable overload, so a null pageDate is still
        // stored under "pageDate" as a null extra.
        intent.putExtra("pageDate", pageDate);
        return intent;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_tasklist_editor);
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP){
            postponeEnterTransition();
        }
        // Set the theme
        loadUITheme();

        Bundle extras = getIntent() == null? new Bundle(): getIntent().getExtras();

        // After recreation the fragment manager has already restored the fragment, so it is looked
        // up here instead of adding a second one on top.
        if(savedInstanceState != null){
            fragment = (ProjectEditorFragment) getSupportFragmentManager().findFragmentById(R.id.item_detail_container);
        }
        if(fragment == null){
            // newInstance attaches an empty bundle, which setArguments here replaces with the
            // intent extras, including "projectId".
            fragment = ProjectEditorFragment.newInstance();
            fragment.setArguments(extras);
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
        // The base context is wrapped by Sydalio before it is attached, so lookups the activity
        // makes through its context go through that wrapper.
        super.attachBaseContext(Sydalio.wrap(newBase));
    }
}
