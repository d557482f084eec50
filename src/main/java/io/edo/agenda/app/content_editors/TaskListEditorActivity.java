/*
 * Hosts the task list editor. The static start and getIntent helpers pack a task list id, an
 * optional page date and an optional parent id into an intent. onCreate places a
 * TaskListEditorFragment in R.id.item_detail_container with those extras as its arguments. It also
 * postpones the enter transition on Lollipop and later and wraps its base context with Sydalio.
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
import io.edo.utils.FileInfo;

import java.util.List;

public class TaskListEditorActivity extends BaseActivity {

    TaskListEditorFragment fragment;

    public static void start(Context context, String tasklistId, View v){
        // The shorter overloads fill the missing values with null; for example start(c, id,
        // parentId, v) becomes start(c, id, null, parentId, v).
        start(context, tasklistId, null, null, v);
    }

    public static void start(Context context, String tasklistId, String referenceParentId, View v){
        start(context, tasklistId, null, referenceParentId, v);
    }

    public static void start(Context context, String tasklistId, Long pageDate, String referenceParentId, View v){
        Intent intent = getIntent(context, tasklistId, pageDate, referenceParentId);
        // A source view gives a clip-reveal launch from that view; without one the intent is
        // started directly.
        if(v != null){
            Activities.startActivityWithClipRevealTransition(context, intent, v);
        }else{
            context.startActivity(intent);
        }
    }

    public static Intent getIntent(Context context, String tasklistId, Long pageDate, String referenceParentId) {
        Intent intent = new Intent(context, TaskListEditorActivity.class);
        // NEW_TASK allows launching from a context that is not an activity.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        intent.putExtra("tasklistId", tasklistId);
        // The page date goes under "PAGE_DATE" and only when present, so a missing date means the
        // extra is absent rather than null.
        if(pageDate != null)
            intent.putExtra("PAGE_DATE", pageDate);
        // referenceParentId is written even when null, as it is when the editor is opened without
        // a parent.
        intent.putExtra("referenceParentId", referenceParentId);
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

        // After recreation the restored fragment is reused, so the container does not get a
        // duplicate.
        if(savedInstanceState != null){
            fragment = (TaskListEditorFragment) getSupportFragmentManager().findFragmentById(R.id.item_detail_container);
        }
        if(fragment == null){
            fragment = TaskListEditorFragment.newInstance();
            // The intent extras replace the empty bundle that newInstance attached.
            fragment.setArguments(extras);
            getSupportFragmentManager().beginTransaction()
                    .replace(R.id.item_detail_container, fragment)
                    .commit();
        }
    }

    @Override
    public void onFilePicked(List<FileInfo> filePath) {
        // Only forwards picked files to BaseActivity; this class adds no handling of its own.
        super.onFilePicked(filePath);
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
        super.attachBaseContext(Sydalio.wrap(newBase));
    }
}
