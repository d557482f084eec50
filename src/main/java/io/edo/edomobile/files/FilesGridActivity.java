/*
 * Shows the files under one parent resource in a three-column grid and lets the user open,
 * long-press or add files there. The start helper packs the parent id and location into the
 * intent, and onCreate reads them back, looks up the parent, takes its attachments when the
 * location is "attachment" and its contents otherwise, keeps only items of kind "edo#file", and
 * hands that result set to GridRecyclerViewAdapter. The adapter's results observer is started in
 * onResume and stopped in onDestroy, and the adapter also listens for transfer progress so each
 * cell can show it. Files chosen with the floating button come back through onFilePicked and are
 * added to the parent by the same attachment-or-content rule.
 */
package io.edo.edomobile.files;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageView;

import androidx.appcompat.widget.Toolbar;
import androidx.cardview.widget.CardView;
import androidx.recyclerview.widget.RecyclerView;

import butterknife.BindView;

import com.sydalio.android.Sydalio;
import com.google.android.material.floatingactionbutton.FloatingActionButton;

import io.edo.db.EAttachmentDAO;
import io.edo.db.EContentDAO;
import io.edo.db.EFiles;
import io.edo.db.EResource;
import io.edo.db.EResourceDAO;
import io.edo.db.support.DBManager;
import io.edo.edomobile.BaseActivity;
import io.edo.edomobile.R;
import io.edo.ui.adapters.BaseAdapterRV;
import io.edo.ui.adapters.BaseDBAdapter;
import io.edo.ui.adapters.WrapContentGridLayoutManager;
import io.edo.ui.adapters.viewholders.ProgressViewHolderBase;
import io.edo.ui.pickers.FilesPicker;
import io.edo.ui.thumbs.ThumbnailLoader;
import io.edo.ui.utils.EFileUtils;
import io.edo.ui.utils.ETheme;
import io.edo.ui.utils.FileMenu;
import io.edo.ui.utils.Transfers;
import io.edo.utils.FileInfo;
import io.edo.utils.Lists;
import io.realm.RealmResults;

import java.util.List;

public class FilesGridActivity extends BaseActivity {

    /**
     * Intent extra keys written by start and read back in onCreate; any caller building its own
     * intent must use these same keys.
     */
    public static final String EXTRA_PARENT_LOCATION = "PARENT_LOCATION";
    public static final String EXTRA_PARENT_ID = "PARENT_ID";

    String parentId;
    String parentLocation;
    /**
     * Stays null when no id was passed or no record matches it.
     */
    EResource mParent;
    /**
     * First the parent's attachments or contents, then narrowed to file items; this is the result
     * set the adapter displays.
     */
    RealmResults<EResource> allFiles;

    /**
     * FLAG_ACTIVITY_NEW_TASK lets this be started from a context that is not an activity; the zero
     * transition, which turns off the opening animation, is applied only when the caller is an
     * activity.
     */
    public static void start(Context context, String parentId, String parentLocation) {
        Intent starter = new Intent(context, FilesGridActivity.class);
        starter.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        starter.putExtra(EXTRA_PARENT_ID, parentId);
        starter.putExtra(EXTRA_PARENT_LOCATION, parentLocation);

        context.startActivity(starter);
        if (context instanceof Activity) {
            Activity act = (Activity) context;
            act.overridePendingTransition(0, 0);
        }
    }

    @BindView(R.id.my_recycler_view)
    RecyclerView mRecyclerView;
    @BindView(R.id.fab)
    FloatingActionButton mFab;
    @BindView(R.id.toolbar)
    Toolbar mToolBar;

    GridRecyclerViewAdapter mAdapter;

    @Override
    public void onCreate(Bundle savedInstance) {
        super.onCreate(savedInstance);
        setContentView(R.layout.activity_files_grid);
        setSupportActionBar(mToolBar);
        getSupportActionBar().setHomeAsUpIndicator(ETheme.isLight() ? R.mipmap.ic_arrow_left : R.mipmap.ic_arrow_left_w);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        // Missing extras leave both fields null, so the parent lookup below is skipped entirely.
        if (getIntent() != null && getIntent().getExtras() != null) {
            parentId = getIntent().getExtras().getString(EXTRA_PARENT_ID);
            parentLocation = getIntent().getExtras().getString(EXTRA_PARENT_LOCATION);
        } else {
            parentId = null;
            parentLocation = null;
        }
        if (parentId != null) {
            mParent = new EResourceDAO().find(getDB(), parentId);
            if (mParent != null) {
                // Only the exact string "attachment" selects attachments; any other location, null
                // included, falls through to contents.
                if ("attachment".equals(parentLocation)) {
                    allFiles = DBManager.toRealmResults(mParent.getAttachments());
                } else {
                    allFiles = DBManager.toRealmResults(mParent.getContents());
                }
            }
            // An empty parent closes the screen at once; the check runs before the kind filter, so
            // a parent holding only non-file items still opens, with an empty grid.
            if (Lists.size(allFiles) <= 0) {
                finish();
                return;
            }
            // Re-queries the chosen list, keeping only resources whose kind field equals
            // "edo#file".
            allFiles = allFiles.where().equalTo("kind", "edo#file").findAll();

            // Falls back to the localized "files" string when the parent has no title text.
            String title = mParent.getTitleFromText();
            if (title != null) {
                setTitle(title);
            } else {
                setTitle(Sydalio.getStringNoDefaultValue(this, R.string.files));
            }
        }

        RecyclerView.LayoutManager layoutManager = new WrapContentGridLayoutManager(this, 3);

        mRecyclerView.setLayoutManager(layoutManager);
        mAdapter = new GridRecyclerViewAdapter(mRecyclerView, allFiles);
        // Both tap and long press use the cell's thumbnail view as the anchor; the long press
        // returns true to report the event as handled.
        mAdapter.setOnItemClickListener(new BaseAdapterRV.OnItemClickListener<EResource, GridRecyclerViewAdapter.ResourceGridVH>() {
            @Override
            public void onItemClick(GridRecyclerViewAdapter.ResourceGridVH vh, EResource model, int position) {
                // find the native file
                EFileUtils.open(c, vh.ivImage, model, parentLocation);
            }

            @Override
            public boolean onItemLongClick(GridRecyclerViewAdapter.ResourceGridVH vh, final EResource model, int position) {
                new FileMenu(c).show(vh.ivImage, model);
                return true;
            }
        });
        mRecyclerView.setAdapter(mAdapter);
        loadUITheme();
        mFab.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The picker's choice comes back to this activity through onFilePicked.
                new FilesPicker(c, null).show(null);
            }
        });
    }

    @Override
    protected void onResume() {
        // The observer is stopped only in onDestroy, so it keeps running while the activity is
        // paused, and each resume calls start again.
        super.onResume();
        if (mAdapter != null) {
            mAdapter.startResultsObserver();
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        if (mAdapter != null) {
            mAdapter.stopResultsObserver();
        }
    }

    @Override
    public void onFilePicked(List<FileInfo> files) {
        super.onFilePicked(files);
        if (files != null && files.size() > 0) {
            EResource res;
            for (FileInfo fi : files) {
                res = EFiles.create(mParent.toPosition(parentLocation), fi);
                if ("attachment".equals(parentLocation)) {
                    new EAttachmentDAO().addAttachment(getDB(), mParent.getId(), 0, res, null);
                } else {
                    new EContentDAO().addContent(getDB(), mParent.getId(), 0, res, null);
                }
            }
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The toolbar's up arrow acts like the back button.
        if (item.getItemId() == android.R.id.home)
            onBackPressed();

        return super.onOptionsItemSelected(item);
    }

    @Override
    public void loadUITheme() {
        super.loadUITheme();
        if (mToolBar != null) {
            mToolBar.setBackgroundColor(ETheme.barBackgroundColor);
            mToolBar.setTitleTextColor(ETheme.barItemTintColor);
        }
        if (mRecyclerView != null) {
            mRecyclerView.setBackgroundColor(ETheme.backgroundColor);
        }
    }

    @Override
    protected void attachBaseContext(Context newBase) {
        // Wrapping the base context with Sydalio lets its string lookups, such as the fallback
        // title, apply to this activity.
        super.attachBaseContext(Sydalio.wrap(newBase));
    }

    /**
     * Adapter that inflates one grid_item_file card per resource and registers itself for transfer
     * events under the fixed key "GridRecyclerViewAdapter", so progress for any file reaches it.
     */
    public class GridRecyclerViewAdapter extends BaseDBAdapter<EResource, GridRecyclerViewAdapter.ResourceGridVH> implements Transfers.TransferListener {

        public GridRecyclerViewAdapter(RecyclerView mRecyclerView, RealmResults<EResource> baseResults) {
            super(mRecyclerView, baseResults);
            Transfers.addTransferListener("GridRecyclerViewAdapter", this);
        }

        @Override
        public int getLayoutRes(int viewType) {
            return R.layout.grid_item_file;
        }

        @Override
        public ResourceGridVH getViewHolder(View view, int viewType) {
            return new ResourceGridVH(view);
        }

        @Override
        public void onBindViewHolder(ResourceGridVH holder, EResource model, int position) {

            // A resource removed from the database after the results were read is skipped without
            // touching the holder.
            if (!model.isValid())
                return;
            holder.setContent(model);
        }

        @Override
        public void onProgress(final String fileId, final Transfers.Info transferInfo) {
            FilesGridActivity.this.c.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    if (mItems.size() > 0) {
                        for (int i = 0; i < mItems.size(); i++) {
                            if (mItems.get(i).isValid()
                                    && fileId.equals(mItems.get(i).getId())) {
                                RecyclerView.ViewHolder vh = getRecyclerView().findViewHolderForAdapterPosition(i);
                                if (vh != null && vh instanceof ResourceGridVH) {
                                    ((ResourceGridVH) vh).showProgress(transferInfo);
                                }
                                return;
                            }
                        }
                    }
                }
            });
        }


        /**
         * Keeps the bound resource; ivImage is the view passed as anchor to the open and menu
         * actions.
         */
        public class ResourceGridVH extends ProgressViewHolderBase {
            public CardView cardView;
            public ImageView ivImage;
            EResource resource;


            public ResourceGridVH(View view) {
                super(view);

                cardView = (CardView) view.findViewById(R.id.card_view);
                ivImage = (ImageView) view.findViewById(R.id.iv_image);
            }

            public void setContent(EResource resource) {
                this.resource = resource;
                setImage(resource);
                showProgress(resource);
            }

            private void setImage(EResource resource) {
                // A new loader is built on every bind and fills ivImage with the resource's
                // thumbnail.
                new ThumbnailLoader(ivImage.getResources().getColor(R.color.edo_black), true).setImage(resource, ivImage, false);
            }


            @Override
            public View getSwipeableContainerView() {
                return null;
            }
        }
    }


}
