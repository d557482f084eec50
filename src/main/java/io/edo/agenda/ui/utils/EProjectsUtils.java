/*
 * Shows the home container's projects in a bottom sheet and hands the tapped one to an
 * OnProjectSelectListener. Each project's list index is its item id. When there is no container or
 * the list is empty, a snackbar appears and no sheet is shown.
 */
package io.edo.agenda.ui.utils;

import android.view.MenuItem;

import com.github.rubensousa.bottomsheetbuilder.BottomSheetBuilder;
import com.github.rubensousa.bottomsheetbuilder.adapter.BottomSheetItemClickListener;

import io.edo.agenda.R;
import io.edo.db.EContainer;
import io.edo.db.EContainerDAO;
import io.edo.db.EResource;
import io.edo.edomobile.BaseActivity;
import io.edo.utils.Lists;
import io.edo.utils.Strings;

import java.util.List;

public class EProjectsUtils {

    public interface OnProjectSelectListener {
        void onProjectSelected(EResource resource);
    }

    public void showProjects(final BaseActivity activity, final OnProjectSelectListener onProjectSelectListener){

        BottomSheetBuilder builder = new BottomSheetBuilder(activity);
        builder.addTitleItem(Strings.get(R.string.projects));

        List<EResource> projects = null;

        EContainer container = new EContainerDAO().homeQuery(activity.getDB()).findFirst();
        if(container != null){
            projects = container.getProjects();
            if(Lists.size(projects) > 0){
                for(int i=0;i<projects.size();i++)
                    builder.addItem(i, projects.get(i).getName(), activity.getResources().getDrawable(R.mipmap.ic_menu_projects));
            }
        }
        // Also reached when there is no home container, because projects then stays null.
        if(Lists.size(projects) == 0){
            activity.showSnackbar(Strings.get(R.string.defaultAllBlank), 0);
            return;
        }
        final List<EResource> finalProjects = projects;
        builder.setItemClickListener(new BottomSheetItemClickListener() {
            @Override
            public void onBottomSheetItemClick(MenuItem item) {
                int itemId = item.getItemId();
                // Checks the tapped index against the captured list before reading it.
                if(Lists.size(finalProjects) > itemId)
                    onProjectSelectListener.onProjectSelected(finalProjects.get(itemId));
            }
        });
        builder.createDialog().show();
    }

}
