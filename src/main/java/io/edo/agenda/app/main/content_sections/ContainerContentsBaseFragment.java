/*
 * Shows the home container's contents as a filtered list. On view creation it wires keyboard
 * tracking, the collection filter helper, the toolbar menu and the filter and sort labels, then
 * builds the list for the default action. showList looks up the home container and passes the
 * subclass's original results through the collection label filter and then through the subclass's
 * action filter and footer query. It then replaces the adapter, which reports size changes back
 * through onListStateChanged. lastListAction is the shared state read by the favorites toggle, the
 * blank-sheet text and the filter title.
 */
package io.edo.agenda.app.main.content_sections;

import android.graphics.Color;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.TextView;

import androidx.annotation.Nullable;

import butterknife.BindView;

import com.sydalio.android.Sydalio;
import com.google.android.material.floatingactionbutton.FloatingActionButton;

import io.edo.agenda.R;
import io.edo.agenda.app.MainActivity;
import io.edo.agenda.app.main.HomeBaseFragment;
import io.edo.agenda.ui.adapters.ContentsAdapter;
import io.edo.agenda.ui.adapters.ContentsAdapterPlus;
import io.edo.agenda.ui.utils.ContentListMenu;
import io.edo.agenda.ui.utils.ECollectionUIUtils;
import io.edo.api.edo.support.BaseServerDAO;
import io.edo.api.edo.support.EResponse;
import io.edo.db.EContainer;
import io.edo.db.EContainerDAO;
import io.edo.db.EResource;
import io.edo.db.support.DBChangesManager;
import io.edo.db.support.DBManager;
import io.edo.ui.utils.ETheme;
import io.edo.ui.utils.EUIUtils;
import io.edo.ui.utils.Icons;
import io.edo.ui.utils.Views;
import io.edo.ui.views.TextViews;
import io.edo.utils.KeyboardListener;
import io.edo.utils.KeyboardUtils;
import io.edo.utils.Lists;
import io.edo.utils.Strings;
import io.edo.utils.ThreadQueue;
import io.edo.utils.Types;
import io.realm.Realm;
import io.realm.RealmModel;
import io.realm.RealmResults;

public abstract class ContainerContentsBaseFragment extends HomeBaseFragment<ContentsAdapterPlus> implements KeyboardListener, ContentsAdapter.EditModeStateListener, ContentListMenu.OnCompletionListener {

  private boolean resume = false;

  /**
   * Looked up in the inflated toolbar menu by setupMenu, so they stay null until setToolbar runs,
   * and also when the layout lacks them; every use checks for null.
   */
  ImageButton ibShowFavorites, ibShowCollections;

  @BindView(R.id.fab) FloatingActionButton mFab;
  /**
   * Bound as a required view, yet every use checks for null because unbind clears it.
   */
  @BindView(R.id.tv_filterTitle) TextView tvFilterTitle;

  /**
   * Visible only while the adapter is in edit mode; tapping it turns edit mode off.
   */
  TextView btDone;
  TextView tvSortBy;

  /* Contents and collection filters */
  public ContentListMenu contentListMenu;
  public ECollectionUIUtils collectionUIUtils;
  /**
   * Set during field initialization, which runs before any subclass constructor body, so an
   * override of getDefaultAction sees subclass fields still unset.
   */
  public ContentListMenu.Action lastListAction = getDefaultAction();
  /**
   * Kept current by onKeyboardOpen and onKeyboardClose.
   */
  boolean isKeyboardVisible = false;

  // OVERRIDDEN METHODS
  /////////////////////

  @Override public View onCreateView(View view, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
    view = super.onCreateView(view, container, savedInstanceState);
    KeyboardUtils.setListener(view, this);
    // Must run before showList and showMenu, which both use collectionUIUtils.
    setupCollections(view);
    // Runs before the list is built, so ibShowFavorites and ibShowCollections exist when showList
    // and setCurrentCollectionName update their icons.
    setToolbar();
    tvSortBy = view.findViewById(R.id.tv_sortBy);
    mFab.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        onFabClick();
      }
    });
    llBlankSheet.setBackgroundColor(getContext().getResources().getColor(R.color.list_editor_background));
    Sydalio.setText(tvBlankMessage, getBlanksheetText(lastListAction));
    // Shows a count of 0 until showList finishes building the list in the background.
    if (tvFilterTitle != null) Sydalio.setText(tvFilterTitle, getFilterTitle(lastListAction, 0));
    mSwipeRefreshLayout.setEnabled(true);
    if (tvFilterTitle != null) {
      tvFilterTitle.setOnClickListener(new View.OnClickListener() {
        @Override public void onClick(View v) {
          ContentListMenu.filterDialog(c, getResourceKind(), ContainerContentsBaseFragment.this);
        }
      });
    }
    if (tvSortBy != null) {
      tvSortBy.setOnClickListener(new View.OnClickListener() {
        @Override public void onClick(View v) {
          ContentListMenu.sortDialog(c, getResourceKind(), ContainerContentsBaseFragment.this);
        }
      });
    }
    // The list is built asynchronously, so the blank message and title set above are placeholders
    // until it finishes.
    showList(getDefaultAction());
    // Runs after the list-editor color is set above, so the theme background replaces it on the
    // blank sheet.
    loadUITheme(view);
    return view;
  }

  @Override public void onResume() {
    super.onResume();
    if (!resume) {
      resume = true;
    }
  }

  @Override public void onDestroy() {
    super.onDestroy();
    // Lets the adapter release what it holds when the fragment is destroyed.
    if (mAdapter != null) mAdapter.onDestroyView();
  }

  public void setToolbar() {
    // Only a MainActivity host has the bar buttons used below; any other host keeps its toolbar
    // untouched.
    if (c == null || !(c instanceof MainActivity)) return;
    MainActivity activity = (MainActivity) this.c;
    activity.setTitle(getSectionTitle());
    activity.leftBarButton.setVisibility(View.GONE);
    activity.rightBarButton.setVisibility(View.VISIBLE);
    // Clears the previous menu so that repeated calls do not stack several menus in the bar.
    activity.rightBarButton.removeAllViews();
    // Inflated without attaching, so setupMenu can wire it before it is added.
    final View menuView = LayoutInflater.from(activity).inflate(R.layout.menu_contents, activity.rightBarButton, false);
    setupMenu(menuView);
    activity.rightBarButton.addView(menuView);
  }

  @Override public void onKeyboardOpen(int keyboardHeightInPx) {
    isKeyboardVisible = true;
  }

  @Override public void onKeyboardClose() {
    isKeyboardVisible = false;
  }

  @Override public int getSwipeRefreshLayoutId() {
    return R.id.swipeRefreshLayout;
  }

  @Override public int getListId() {
    return R.id.my_recycler_view;
  }

  @Override public int getFabId() {
    // No FAB id is given here; the FAB used is the bound mFab.
    return -1;
  }

  @Override public void reloadRecycleView() {
  }

  @Override public void showFAB() {
  }

  @Override public void hideFab() {
  }

  @Override public ContentsAdapterPlus getAdapter(Realm db) {
    // The adapter is created in showList instead, once the results are known.
    return null;
  }

  //////////////////////////////////////
  //////   FILTERS AND ACTIONS
  //////////////////////////////////////

  public ContentListMenu.Action getDefaultAction() {
    return ContentListMenu.Action.ALL;
  }

  /**
   * Waits 100 ms on the global background queue, then does all Realm and view work on the UI
   * thread. A new adapter replaces the old one on each call.
   */
  public void showList(final ContentListMenu.Action action) {
    ThreadQueue.global().async(new Runnable() {
      @Override public void run() {
        try {
          // An interrupt is only logged, and the rebuild still goes ahead.
          Thread.sleep(100);
        } catch (InterruptedException e) {
          e.printStackTrace();
        }
        c.runOnUiThread(new Runnable() {
          @Override public void run() {
            // Stored before the container check, so the action is remembered even when there is no
            // home container to list.
            lastListAction = action;
            mRecyclerView.setLayoutManager(mLayoutManager);
            EContainer container = getContainer();
            // With no home container, the old adapter, blank sheet and title stay as they were.
            if (container == null) return;
            setCollectionInfo();
            final RealmResults originalResults = getOriginalList(container);
            if (originalResults != null) {
              final RealmResults<EResource> filteredByLabels = collectionUIUtils.filterResults(getDB(), originalResults);
              final RealmResults<EResource> filteredResults = getFilteredResults(action, filteredByLabels);
              final RealmResults<EResource> footerResults = getFooterResults(action, filteredByLabels);
              // Stops the old adapter from observing its results before it is replaced.
              if (mAdapter != null) mAdapter.stopResultsObserver();
              mAdapter = new ContentsAdapterPlus(getBaseActivity(), mSwipeRefreshLayout, mRecyclerView, originalResults, filteredResults, footerResults);
              addObservers();
              EResource listParent = getListParent();
              if (listParent != null) mAdapter.mParent = listParent;
              mAdapter.loadAdapterToRecyclerView(mLayoutManager);
              ((ContentsAdapterPlus)mAdapter).setOnListStateChangedListener(ContainerContentsBaseFragment.this);
              mAdapter.setEditModeStateListener(ContainerContentsBaseFragment.this);
              mAdapter.canEnableEditMode = canEditList();
              if (tvSortBy != null) {
                // A sort value of 1 shows "last modified"; any other value shows "last created".
                final int sortMode = ContentListMenu.getSortValue(getResourceKind());
                if (sortMode == 1) {
                  Sydalio.setText(tvSortBy, R.string.lastModified);
                } else {
                  Sydalio.setText(tvSortBy, R.string.lastCreated);
                }
              }
              // The footer counts too: with 0 filtered and 2 footer items, the list stays visible.
              showBlanksheet(filteredResults.size() == 0 && Lists.size(footerResults) == 0);
              // Written after showBlanksheet, which clears the title when showing the sheet, so
              // the count is put back. For example, 3 filtered plus 2 footer items gives 5.
              if (tvFilterTitle != null) {
                final int totalListSize = filteredResults.size() + Lists.size(footerResults);
                Sydalio.setText(tvFilterTitle, getFilterTitle(lastListAction, totalListSize));
              }
            } else {
              showBlanksheet(true);
              if (tvFilterTitle != null) {
                Sydalio.setText(tvFilterTitle, getFilterTitle(lastListAction, 0));
              }
            }
            // The star is filled only while the pinned filter is active.
            if (ibShowFavorites != null)
              setFavoritesIcon(lastListAction == ContentListMenu.Action.PINNED);
          }
        });
      }
    });
  }

  public EContainer getContainer() {
    // Takes the first home container from the query, or null if there is none.
    return new EContainerDAO().homeQuery(getDB()).findFirst();
  }

  public abstract RealmResults getOriginalList(EContainer container);

  public abstract RealmResults<EResource> getFilteredResults(ContentListMenu.Action action, RealmResults<EResource> filteredByLabels);

  public abstract RealmResults<EResource> getFooterResults(ContentListMenu.Action action, RealmResults<EResource> filteredByLabels);

  public abstract EResource getListParent();

  public abstract String getBlanksheetText(ContentListMenu.Action action);

  @Override public void onListStateChanged(int size) {
    // Recomputes the footer from the adapter's original contents under the current action, so the
    // blank sheet and title count include footer items.
    final int footerSize = Lists.size(getFooterResults(lastListAction, ((ContentsAdapterPlus) mAdapter).mOriginalContents));
    boolean showBlanksheet = size == 0 && footerSize == 0;
    // The blank sheet is toggled only when its visibility must change. For example, size 0 with a
    // hidden sheet shows it, while a sheet that is already shown is left alone.
    if (showBlanksheet && llBlankSheet.getVisibility() != View.VISIBLE) {
      showBlanksheet(showBlanksheet);
    } else if (!showBlanksheet && llBlankSheet.getVisibility() == View.VISIBLE) {
      showBlanksheet(showBlanksheet);
    }
    if (tvFilterTitle != null) {
      Sydalio.setText(tvFilterTitle, getFilterTitle(lastListAction, size + footerSize));
    }
  }

  public abstract String getFilterTitle(ContentListMenu.Action action, int listSize);

  @Override
  public void showBlanksheet(boolean show) {
    // Clears the filter title whenever the blank sheet is shown.
    if (show && tvFilterTitle != null) {
      Sydalio.setText(tvFilterTitle, null);
    }
    // Refreshes the blank message from lastListAction on every call, shown or hidden.
    Sydalio.setText(tvBlankMessage, getBlanksheetText(lastListAction));
    super.showBlanksheet(show);
  }

  //////////////////////////////////////
  //////   MENU
  //////////////////////////////////////

  public abstract String getSectionTitle();

  public abstract String getResourceKind();

  public void setupMenu(final View menuView) {
    btDone = menuView.findViewById(R.id.tv_edit);
    TextViews.setDefaultBoldTypeface(btDone);
    btDone.setBackgroundColor(Color.TRANSPARENT);
    Views.setTintColor(btDone, ETheme.accentColor);
    btDone.setOnClickListener(new View.OnClickListener() {
      @Override public void onClick(View v) {
        rightButtonAction();
      }
    });
    ImageButton menuButton = menuView.findViewById(R.id.iv_menu_button);
    Views.setTintColor(menuButton, ETheme.barItemTintColor);
    setFavoritesIcon(false);
    menuButton.setOnClickListener(new View.OnClickListener() {
      @Override public void onClick(View v) {
        menuButtonAction(v);
      }
    });
    ibShowFavorites = menuView.findViewById(R.id.ib_menu_show_favorites);
    if (ibShowFavorites != null) {
      ibShowFavorites.setImageDrawable(Icons.Toolbar.starEmpty());
      Views.setTintColor(ibShowFavorites, ETheme.barItemTintColor);
      // Stays hidden when a subclass returns false from isFavoritesButtonEnabled.
      ibShowFavorites.setVisibility(isFavoritesButtonEnabled() ? View.VISIBLE : View.GONE);
      ibShowFavorites.setOnClickListener(new View.OnClickListener() {
        @Override public void onClick(View v) {
          // Toggles between the pinned filter and the default action.
          if (lastListAction != ContentListMenu.Action.PINNED) onListActionCompleted(ContentListMenu.Action.PINNED);
          else onListActionCompleted(getDefaultAction());
        }
      });
    }
    ibShowCollections = menuView.findViewById(R.id.ib_menu_show_collections);
    if (ibShowCollections != null) {
      ibShowCollections.setImageDrawable(Icons.Toolbar.folderEmpty());
      ibShowCollections.setOnClickListener(new View.OnClickListener() {
        @Override public void onClick(View v) {
          showCollections(v);
        }
      });
      Views.setTintColor(ibShowCollections, ETheme.barItemTintColor);
    }
  }

  public boolean isFavoritesButtonEnabled() {
    return true;
  }

  public void setFavoritesIcon(boolean full) {
    if (ibShowFavorites != null) ibShowFavorites.setImageDrawable(full ? Icons.Toolbar.starFilled() : Icons.Toolbar.starEmpty());
  }

  public void menuButtonAction(View view) {
    // Each tap creates a new menu anchored to the tapped view and registers this fragment for the
    // chosen action.
    contentListMenu = new ContentListMenu(c, view);
    contentListMenu.setOnCompletionListener(this);
    showMenu();
  }

  public abstract void showCollections(View view);

  public void showMenu() {
    // Passes the actions available for the currently selected collection.
    contentListMenu.show(getResourceKind(), collectionUIUtils.getCurrentCollectionActions(c));
  }

  /////////////////////////////////
  //////   RIGHT BUTTON MENU
  /////////////////////////////////

  public void setEditMode(boolean edit) {
    mAdapter.setEditMode(edit);
  }

  private void rightButtonAction() {
    mAdapter.setEditMode(false);
  }

  @Override public void onEditStateChanged(boolean enabled) {
    if (enabled) {
      btDone.setVisibility(View.VISIBLE);
      // Closes the keyboard when edit mode starts.
      KeyboardUtils.closeKeyboard(c);
    } else {
      btDone.setVisibility(View.GONE);
    }
  }

  //////////////////////////////////////
  //////   FAB
  //////////////////////////////////////

  public abstract void onFabClick();

  //////////////////////////////////
  //////   COLLECTIONS
  //////////////////////////////////

  public void setupCollections(View view) {
    // The collection type comes from the subclass.
    collectionUIUtils = new ECollectionUIUtils(getCollectionType());
  }

  public abstract String getCollectionType();

  public abstract boolean canEditList();


  /**
   * Runs on the UI thread. When called from showList it is already there, so
   * Activity.runOnUiThread runs the body at once.
   */
  public void setCollectionInfo() {
    c.runOnUiThread(new Runnable() {
      @Override public void run() {
        if (collectionUIUtils.hasNoCollectionFilter()) {
          // With no collection filter, the title shows the "no collection" text and the folder
          // icon is filled.
          setCurrentCollectionName(Strings.get(R.string.noCollection));
        } else {
          final EResource collection = collectionUIUtils.getSelectedCollection(getDB());
          if (collection != null) {
            setCurrentCollectionName(collection.getName());
            // Keeps the title current while the selected collection changes, and rebuilds the list
            // if the collection is deleted.
            collectionUIUtils.observe(collection, new DBChangesManager.ChangesListener() {
              @Override public void onChanged(RealmModel model) {
                EResource resource = (EResource) model;
                // Renames only if the changed model is still the selected collection.
                if (resource.getId().equals(collectionUIUtils.getSelectedCollectionId())) {
                  setCurrentCollectionName(collection.getName());
                }
              }

              @Override public void onDeleted() {
                showList(getDefaultAction());
              }
            });
          } else {
            // The selected collection was not found, so the section title comes back and the
            // folder icon is emptied.
            setCurrentCollectionName(null);
          }
        }
      }
    });
  }

  /**
   * A non-null name becomes the title with a filled folder icon; null falls back to the section
   * title with an empty icon.
   */
  public void setCurrentCollectionName(final String collectionName) {
    setCollectionIcon(collectionName != null);
    final String actualSectionTitle = collectionName != null ? collectionName : getSectionTitle();
    final MainActivity at = Types.cast(c);
    // The title is set only when the cast yields a host.
    if (at != null) at.setTitle(actualSectionTitle);
  }

  public void setCollectionIcon(boolean full) {
    if (ibShowCollections != null) ibShowCollections.setImageDrawable(full ? Icons.Toolbar.folderFilled() : Icons.Toolbar.folderEmpty());
  }

  // SYNCING
  //////////

  /**
   * Syncs the home when the list is pulled down.
   */
  @Override public void onRefresh() {
    super.onRefresh();
    syncAllData();
  }

  public void syncAllData() {
    // When offline, the dialog's retry runnable calls this method again; meanwhile the spinner is
    // stopped and nothing is synced.
    if (EUIUtils.isInternetOffDialog(c, new Runnable() {
      @Override public void run() {
        syncAllData();
      }
    }, null)) {
      mSwipeRefreshLayout.setRefreshing(false);
      return;
    }
    DBManager.sync(new DBManager.Transaction() {
      @Override public void execute(Realm db) {
        // Fetches the home container from the server and stops the spinner on completion, whatever
        // the response.
        new EContainerDAO().getContainerByKind("edo#home", new BaseServerDAO.WebTransaction() {
          @Override public void onComplete(EResponse response) {
            c.runOnUiThread(new Runnable() {
              @Override public void run() {
                mSwipeRefreshLayout.setRefreshing(false);
              }
            });
          }
        });
      }
    });
  }

  //////////////////////////////////////
  //////   UI    STYLE
  //////////////////////////////////////

  @Override public void loadUITheme(View view) {
    view.setBackgroundColor(ETheme.backgroundColor);
    if (tvFilterTitle != null) tvFilterTitle.setTextColor(ETheme.barItemTintColor);
    if (tvSortBy != null) tvSortBy.setTextColor(ETheme.barItemTintColor);
    mRecyclerView.setBackgroundColor(ETheme.backgroundColor);
    llBlankSheet.setBackgroundColor(ETheme.backgroundColor);
    tvBlankTitle.setTextColor(ETheme.barItemTintColor);
    tvBlankMessage.setTextColor(ETheme.barItemTintColor);
    // Every theme load also shows the bottom navigation.
    showOrHideBottomNavigation(true);
  }
}
