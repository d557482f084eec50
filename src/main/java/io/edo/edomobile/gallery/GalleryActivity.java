/*
 * Shows the files that share the selected file's first parent in a swipeable pager, one page per
 * file, with a toolbar giving the page number, type, name and creation date. onCreate loads the
 * selected file and builds allFiles from the parent's attachments or contents, depending on the
 * parent-location extra. It then watches for database changes, either on that list or, when there
 * is no usable list, on the single file. Change callbacks replace allFiles or selectedFile and
 * move the adapter to a new page through notifyDataSetChanged(int), which re-runs onPageSelected.
 * selectedFile is the shared state: page selection updates it, and the toolbar, menu button,
 * rotate button and fullscreen toggle all read it.
 */
package io.edo.edomobile.gallery;

import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.Nullable;
import androidx.appcompat.widget.Toolbar;
import androidx.core.util.Pair;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentStatePagerAdapter;
import androidx.viewpager.widget.ViewPager;

import butterknife.BindView;

import com.sydalio.android.Sydalio;

import io.edo.db.EFiles;
import io.edo.db.EPosition;
import io.edo.db.EResource;
import io.edo.db.EResourceDAO;
import io.edo.db.support.DBChangesManager;
import io.edo.db.support.DBManager;
import io.edo.edomobile.BaseActivity;
import io.edo.edomobile.R;
import io.edo.ui.support.CardTransformer;
import io.edo.ui.thumbs.ThumbnailLoader;
import io.edo.ui.utils.Activities;
import io.edo.ui.utils.Animations;
import io.edo.ui.utils.FileMenu;
import io.edo.ui.views.ViewPagerPlus;
import io.edo.utils.AndroidOS;
import io.edo.utils.Lists;
import io.edo.utils.MSDate;
import io.edo.utils.Strings;
import io.edo.utils.ThreadQueue;
import io.realm.RealmModel;
import io.realm.RealmObject;
import io.realm.RealmResults;

import java.util.concurrent.ConcurrentHashMap;

public class GalleryActivity extends BaseActivity implements ViewPager.OnPageChangeListener {

    /**
     * Intent extra keys read back in onCreate; a missing file id, or an id with no matching
     * record, finishes the activity at once.
     */
    public final static String EXTRA_SELECTED_FILE_ID = "SELECTED_FILE_ID";
    /**
     * When this extra equals "attachment" the pager lists the parent's attachments; any other
     * value, or none, lists its contents.
     */
    public final static String EXTRA_PARENT_LOCATION = "PARENT_LOCATION";

    @BindView(R.id.transitionImageView) ImageView transitionImageView;
    @BindView(R.id.pager) ViewPagerPlus mPager;
    @BindView(R.id.toolbar) Toolbar mToolBar;
    @BindView(R.id.tv_headerTitle) TextView tvHeaderTitle;
    @BindView(R.id.tv_headerSubtitle) TextView tvHeaderSubtitle;
    @BindView(R.id.ib_menu) ImageButton ibMenu;
    @BindView(R.id.ib_rotate) ImageButton ibRotate;
    private SectionsPagerAdapter mPagerAdapter;
    /**
     * The file on screen; set from the intent, then replaced on each page selection and by the
     * single-object listener, and read by the toolbar, menu and fullscreen code.
     */
    EResource selectedFile;
    /**
     * Stays null when the file has no position, no parent id or no parent record; otherwise
     * narrowed to entries of kind "edo#file". The lookup helpers below treat a list with no items
     * as a one-page gallery of selectedFile.
     */
    RealmResults<EResource> allFiles;

    /**
     * A non-null view starts a shared-element transition on it under the name "imageTransition"; a
     * null view starts the activity plainly. The new-task flag lets a non-activity context start
     * it.
     */
    public static void start(Context activityContext, View imageView, String selectedFileId, String parentLocation) {
        Intent intent = new Intent(activityContext, GalleryActivity.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        intent.putExtra(EXTRA_SELECTED_FILE_ID, selectedFileId);
        intent.putExtra(EXTRA_PARENT_LOCATION, parentLocation);
        if(imageView != null){
            Activities.startActivityWithSceneTransition(activityContext, intent,
                    Pair.create(imageView, "imageTransition"));
        } else {
            activityContext.startActivity(intent);
        }
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.act_gallery);

        String filterParentLocation = null;
        String selectedFileId = null;
        if(getIntent() != null && getIntent().getExtras() != null){
            selectedFileId = getIntent().getExtras().getString(EXTRA_SELECTED_FILE_ID);
            filterParentLocation = getIntent().getExtras().getString(EXTRA_PARENT_LOCATION);
        }

        // Set only on Lollipop and later, where the thumbnail is drawn into transitionImageView as
        // the shared element; it decides whether the pager appears at once or after the delayed
        // fade below.
        boolean useTransition = false;
        if(selectedFileId != null){
            EResourceDAO resourceDAO = new EResourceDAO();
            selectedFile = resourceDAO.find(getDB(), selectedFileId);
            if(selectedFile != null){
                if (AndroidOS.hasLollipop()) {
                    new ThumbnailLoader().setImage(selectedFile, transitionImageView, false);
                    useTransition = true;
                }
                // Only the first position picks the parent; a file with no positions, or whose
                // first position has no parent id, gets no change listener at all.
                if(Lists.size(selectedFile.getPositions()) > 0){
                    EPosition p = selectedFile.getPositions().get(0);
                    if(p.getParentId() != null){
                        EResource parent = resourceDAO.find(getDB(), p.getParentId());
                        if(parent != null){
                            if("attachment".equals(filterParentLocation)){
                                allFiles = DBManager.toRealmResults(parent.getAttachments());
                            } else {
                                allFiles = DBManager.toRealmResults(parent.getContents());
                            }
                        }
                        // Reached also when the parent record is missing, in which case allFiles
                        // is still null and the single file is observed instead.
                        if(Lists.size(allFiles) > 0){
                            // Keeps only file entries, so page numbers and counts skip other kinds
                            // held by the parent.
                            allFiles = allFiles.where().equalTo("kind", "edo#file").findAll();
                            observe(allFiles);
                        } else {
                            observe(selectedFile);
                        }
                    }
                }
            } else {
                finish();
                return;
            }
        } else {
            finish();
            return;
        }

        // show the pager after a delay, once the transition image fades out
        if(useTransition){
            ThreadQueue.main().asyncAfter(new Runnable() {
                @Override
                public void run() {
                    Animations.disappearAnimation(transitionImageView, 100L);
                    mPager.setVisibility(View.VISIBLE);
                }
            }, 500);
        } else {
            mPager.setVisibility(View.VISIBLE);
        }

        // The adapter is created after allFiles is settled, since its page count and items come
        // from pagesCount and getFile.
        mPagerAdapter = new SectionsPagerAdapter(getSupportFragmentManager());
        mPager.setAdapter(mPagerAdapter);
        mPager.setOnPageChangeListener(this);
        mPager.setPageTransformer(true, new CardTransformer());

        // Null means a one-page gallery, so the toolbar shows page 0. For a file found at index 2
        // of 5, the pager opens at 2 and the title starts "3/5".
        Integer i = indexOf(selectedFile);
        if(i != null){
            mPager.setCurrentItem(i);
            setToolBarContent(i);
        } else {
            setToolBarContent(0);
        }

        mToolBar.setNavigationIcon(R.mipmap.ic_arrow_left_w);
        setSupportActionBar(mToolBar);

        // Rotation reaches the live page through the adapter's position map; pages that are not
        // FragmentImagePage, such as the PDF web view, ignore the button.
        ibRotate.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Fragment f = mPagerAdapter.getFragment(mPager.getCurrentItem());
                if(f != null && f instanceof FragmentImagePage){
                    ((FragmentImagePage)f).rotateImage();
                }
            }
        });
    }

    /**
     * Holds the listener registered by whichever observe overload onCreate chose; onDestroy
     * removes it.
     */
    DBChangesManager dbChangesManager = new DBChangesManager();
    /**
     * Keeps allFiles pointing at the latest results and moves the pager after each change.
     */
    public void observe(RealmResults<EResource> results){
        dbChangesManager.setListener(results, new DBChangesManager.ListChangesListener() {
            @Override
            public void onChanged(RealmResults l) {
                super.onChanged(l);
                allFiles = l;
            }

            @Override
            public void onInserted(int position, int count) {
                super.onInserted(position, count);
                c.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        Integer i = indexOf(selectedFile);
                        mPagerAdapter.notifyDataSetChanged(i != null && i >= 0 ? i : mPager.getCurrentItem());
                    }
                });
            }

            @Override
            public void onUpdated(int position, int count) {
                super.onUpdated(position, count);
                c.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        mPagerAdapter.notifyDataSetChanged();
                    }
                });
            }

            @Override
            public void onDeleted(RealmResults items, int position) {
                super.onDeleted(items, position);
                // An empty list after a deletion leaves nothing to show, so the activity closes.
                if(items.size() == 0){ finish(); return; }
                c.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        int activePosition = mPager.getCurrentItem();
                        // If the current page was deleted, step back one unless it was first. With
                        // 5 pages, viewing index 3 and deleting 3 shows index 2. Deleting 0 stays
                        // at 0, which now holds the former index 1. A deletion before it also steps back one.
                        if(activePosition > 0 && position <= activePosition){ activePosition--; }
                        mPagerAdapter.notifyDataSetChanged(activePosition);
                    }
                });
            }

        });

    }

    /**
     * Used when there is no list to page through: the single page is rebuilt at index 0 on each
     * change, and deleting the file closes the activity.
     */
    public void observe(RealmObject object){
        dbChangesManager.setListener(object, new DBChangesManager.ChangesListener() {
            @Override
            public void onChanged(RealmModel m) {
                selectedFile = (EResource) m;
                c.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        mPagerAdapter.notifyDataSetChanged(0);
                    }
                });
            }

            @Override
            public void onDeleted() {
                finish();
            }
        });
    }

    /**
     * Never below 1, so the single-file case still yields one page. With 4 files it returns 4;
     * with none it returns 1.
     */
    public int pagesCount(){
        int c = Lists.size(allFiles);
        return c > 0 ? c : 1;
    }

    /**
     * Returns null when the list has no items, which callers read as single-file mode; otherwise
     * the list's index, or -1 when the file is not in it.
     */
    public Integer indexOf(EResource file){
        return Lists.size(allFiles) > 0 ? allFiles.indexOf(file) : null;
    }

    /**
     * Serves the list entry when position is inside allFiles and selectedFile otherwise. With 3
     * files, position 1 gives the second file and position 3 gives selectedFile; with none,
     * position 0 gives selectedFile.
     */
    public EResource getFile(int position){
        EResource file;
        if(pagesCount() > 0 && Lists.size(allFiles) > position){
            file = allFiles.get(position);
        } else {
            file = selectedFile;
        }
        return file;
    }

    @Override
    public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

    }

    @Override
    public void onPageSelected(int position) {
        // selectedFile is updated before the toolbar because setToolBarContent reads its type,
        // name and date from it.
        selectedFile = getFile(position);
        setToolBarContent(position);
    }

    /* toolbar */

    public void setToolBarContent(int position){
        // Builds a title such as "2/7" followed by the capitalised type, and then the name only
        // for files that are not raster images and have a non-empty name; with no type, only the
        // page counter is shown.
        String date, title = "";

        // file number
        title += (position + 1) + "/" + pagesCount();

        // file type
        String type = EFiles.getTypeForTextView(selectedFile);
        if(type != null){
            title += " " + Strings.capitalizingFirstLetter(type);
            if(!EFiles.isImageRaster(selectedFile) && Strings.isNotEmpty(selectedFile.getName())){
                title += " " + selectedFile.getName();
            }
        }

        Sydalio.setText(tvHeaderTitle, title);

        // settings cDate
        date = new MSDate(selectedFile.getcDate()).toString(true);
        Sydalio.setText(tvHeaderSubtitle, date);

        // menu
        ibMenu.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The listener is replaced on every toolbar refresh, but it reads selectedFile
                // when tapped, so the menu acts on the file shown at that moment.
                if(selectedFile != null){
                    FileMenu fileMenu = new FileMenu(c);
                    fileMenu.show(view, selectedFile);
                }
            }
        });

        // Rotation is offered only for raster images.
        if(!EFiles.isImageRaster(selectedFile)){
            ibRotate.setVisibility(View.GONE);
        } else {
            ibRotate.setVisibility(View.VISIBLE);
        }
    }

    /* Fullscreen */

    public void showHideBars(){
        // Toggles between visible bars and full screen, keyed on whether the action bar is
        // showing.
        if(getSupportActionBar().isShowing()){
            getSupportActionBar().hide();
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
            // For videos only the action bar and the window fullscreen flag change; the immersive
            // system UI flags are not applied.
            if (!EFiles.isVideo(selectedFile)) {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
                    View decorView = getWindow().getDecorView();
                    // Sticky immersive mode keeps the navigation and status bars hidden, and a
                    // swipe reveals them only briefly without clearing these flags.
                    int uiOptions = View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                            | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
                            | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
                            | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION // hide nav bar
                            | View.SYSTEM_UI_FLAG_FULLSCREEN // hide status bar
                            | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY;
                    decorView.setSystemUiVisibility(uiOptions);
                }
            }

        } else {
            getSupportActionBar().show();
            getWindow().clearFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
                View decorView = getWindow().getDecorView();
                // Resetting to LAYOUT_STABLE alone clears the hide and immersive flags set in the
                // other branch.
                decorView.setSystemUiVisibility(View.SYSTEM_UI_FLAG_LAYOUT_STABLE);
            }
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Pairs with observe: the listener registered there is removed here.
        dbChangesManager.removeListeners();
    }

    @Override
    public void onPageScrollStateChanged(int state) {

    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()){
            case android.R.id.home:
                // The toolbar's back arrow behaves like the back button.
                onBackPressed();
                break;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public boolean isAutorotationEnabled() {
        return true;
    }

    @Override
    public boolean forceDarkTheme() { return true; }

    @Override
    public void setTransparentStatusBarColorOnly() {
    }

    /* setting gallery style type */

    @Override
    public ActivityStyle getActivityStyleType() {
        return ActivityStyle.gallery;
    }

    @Override
    protected void attachBaseContext(Context newBase) {
        // Lets Sydalio supply strings to everything inflated from this context.
        super.attachBaseContext(Sydalio.wrap(newBase));
    }

    /* Adapter */

    public class SectionsPagerAdapter extends FragmentStatePagerAdapter {

        /**
         * Tracks the fragment created for each position so the rotate button can reach the visible
         * page; entries are dropped when the pager destroys that item.
         */
        ConcurrentHashMap<Integer,Fragment> fragments = new ConcurrentHashMap<>();
        public SectionsPagerAdapter(FragmentManager fm) {
            super(fm);
        }

        @Override
        public Fragment getItem(int position) {
            // PDFs get a web view page and every other type an image page; both are built from the
            // file id alone.
            EResource file = getFile(position);
            Fragment f;
            if("pdf".equals(EFiles.getType(file))){
                f = FragmentWebViewPage.newInstance(file.getId());
            } else {
                f = FragmentImagePage.newInstance(file.getId());
            }
            fragments.put(position, f);
            return f;
        }

        @Override
        public void destroyItem(ViewGroup container, int position, Object object) {
            super.destroyItem(container, position, object);
            fragments.remove(position);
        }

        public Fragment getFragment(int position){
            return fragments.get(position);
        }

        @Override
        public int getCount() {
            return pagesCount();
        }

        @Override
        public CharSequence getPageTitle(int position) {
            return "";
        }

        @Override
        public int getItemPosition(Object object) {
            // POSITION_NONE makes every notifyDataSetChanged drop and recreate all pages, so
            // insertions, deletions and edits show fresh content.
            return POSITION_NONE;
        }

        /**
         * Rebuilds the pages, moves to nextPosition and calls onPageSelected directly, since
         * setCurrentItem raises no selection callback when the index is unchanged; this keeps
         * selectedFile and the toolbar in step.
         */
        public void notifyDataSetChanged(int nextPosition){
            super.notifyDataSetChanged();
            mPager.setCurrentItem(nextPosition);
            onPageSelected(nextPosition);
        }
    }
}
