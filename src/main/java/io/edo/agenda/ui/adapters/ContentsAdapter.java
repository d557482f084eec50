/*
 * Shows a list of resources from Realm results in a RecyclerView, choosing a row layout and view
 * holder for each kind of resource, and adds drag-to-reorder and swipe-left-to-reveal-buttons
 * through the advrecyclerview managers. loadAdapterToRecyclerView must run before use: it wraps
 * this adapter for dragging and then swiping, sets the outer wrapper on the RecyclerView and
 * attaches the managers. onDestroyView undoes this. The public flags refreshList, scrollBottom and
 * scrollTop are one-shot requests that the next insert, change or remove notification consumes. A
 * finished drag is stored through EContentDAO in a local Realm transaction when a parent is set,
 * and otherwise sent as a server move request. A transfer listener, registered at construction,
 * pushes upload or download progress into visible image rows.
 */
package io.edo.agenda.ui.adapters;

import android.graphics.drawable.NinePatchDrawable;
import android.os.Build;
import android.view.View;

import androidx.annotation.LayoutRes;
import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.h6ah4i.android.widget.advrecyclerview.animator.DraggableItemAnimator;
import com.h6ah4i.android.widget.advrecyclerview.animator.GeneralItemAnimator;
import com.h6ah4i.android.widget.advrecyclerview.decoration.ItemShadowDecorator;
import com.h6ah4i.android.widget.advrecyclerview.draggable.DraggableItemAdapter;
import com.h6ah4i.android.widget.advrecyclerview.draggable.DraggableItemConstants;
import com.h6ah4i.android.widget.advrecyclerview.draggable.ItemDraggableRange;
import com.h6ah4i.android.widget.advrecyclerview.draggable.RecyclerViewDragDropManager;
import com.h6ah4i.android.widget.advrecyclerview.swipeable.RecyclerViewSwipeManager;
import com.h6ah4i.android.widget.advrecyclerview.swipeable.SwipeableItemAdapter;
import com.h6ah4i.android.widget.advrecyclerview.swipeable.SwipeableItemConstants;
import com.h6ah4i.android.widget.advrecyclerview.swipeable.action.SwipeResultAction;
import com.h6ah4i.android.widget.advrecyclerview.swipeable.action.SwipeResultActionDefault;
import com.h6ah4i.android.widget.advrecyclerview.swipeable.action.SwipeResultActionMoveToSwipedDirection;
import com.h6ah4i.android.widget.advrecyclerview.touchguard.RecyclerViewTouchActionGuardManager;
import com.h6ah4i.android.widget.advrecyclerview.utils.WrapperAdapterUtils;

import io.edo.agenda.R;
import io.edo.agenda.ui.adapters.viewholders.editor.ContentBaseViewHolder;
import io.edo.agenda.ui.adapters.viewholders.editor.EditorImageItemViewHolder;
import io.edo.agenda.ui.adapters.viewholders.editor.EditorInvalidObjectItemViewHolder;
import io.edo.agenda.ui.adapters.viewholders.editor.EditorLinkItemViewHolder;
import io.edo.agenda.ui.adapters.viewholders.editor.EditorProjectItemViewHolder;
import io.edo.agenda.ui.adapters.viewholders.editor.EditorTaskItemViewHolder;
import io.edo.agenda.ui.adapters.viewholders.editor.EditorTaskListItemViewHolder;
import io.edo.agenda.ui.adapters.viewholders.editor.EditorTextItemViewHolder;
import io.edo.agenda.ui.adapters.viewholders.editor.EditorUnknownResourceItemViewHolder;
import io.edo.agenda.ui.utils.ContentMenu;
import io.edo.api.edo.support.BaseServerDAO;
import io.edo.api.edo.support.EResponse;
import io.edo.db.EContentDAO;
import io.edo.db.EResource;
import io.edo.db.EResourceDAO;
import io.edo.db.support.DBManager;
import io.edo.edomobile.BaseActivity;
import io.edo.ui.adapters.BaseDBAdapter;
import io.edo.ui.support.ViewUtils;
import io.edo.ui.utils.EUIUtils;
import io.edo.ui.utils.Transfers;
import io.edo.ui.utils.UIUtils;
import io.edo.utils.AndroidOS;
import io.edo.utils.Colors;
import io.realm.Realm;
import io.realm.RealmResults;

/**
 * Implements both the drag and the swipe item contracts so the managers can query it for drag
 * handles, swipe directions and results; the RecyclerView holds the wrapped adapter, never this
 * one directly.
 */
public class ContentsAdapter extends BaseDBAdapter<EResource, ContentBaseViewHolder> implements
		DraggableItemAdapter<ContentBaseViewHolder>, SwipeableItemAdapter<ContentBaseViewHolder> {

	/**
	 * Read by SwipeLeftResultAction when a swiped item is reported as pinned; null means no one is
	 * told.
	 */
	private EventListener mEventListener;

	/**
	 * Created in loadAdapterToRecyclerView and released and nulled in onDestroyView, as are the
	 * swipe manager, wrapped adapter and touch guard below.
	 */
	public RecyclerViewDragDropManager mRecyclerViewDragDropManager;
	public RecyclerViewSwipeManager mRecyclerViewSwipeManager;
	/**
	 * Full contents list that onItemMoved searches by id to turn a displayed drop position into an
	 * index in this list.
	 */
	public RealmResults<EResource> mOriginalContents;
	/**
	 * Swipe wrapper around the drag wrapper around this adapter; getItemCount on the
	 * RecyclerView's adapter goes through it.
	 */
	public RecyclerView.Adapter mWrappedAdapter;
	public RecyclerViewTouchActionGuardManager mRecyclerViewTouchActionGuardManager;
	/**
	 * When non-null, it is the container passed to holders for non-reference rows, and moves are
	 * saved locally instead of sent to the server.
	 */
	public EResource mParent;
	/**
	 * Passed to text holders only when they are created, so changing it affects only holders built
	 * afterwards.
	 */
	public boolean limitTextRows = true;
	boolean notesBorders = true;
	/**
	 * One-shot request: the next insert, change or remove notification becomes a full data-set
	 * refresh, and the flag is then cleared; onItemMoved sets it before a server move.
	 */
	public boolean refreshList = false;
	/**
	 * Both scroll flags are cleared the first time a notification method runs with them set, so
	 * each request scrolls once.
	 */
	public boolean scrollBottom = false;
	public boolean scrollTop = false;
	/**
	 * Changed only through setEditMode; bound rows get it through holder.setDrag, and long-press
	 * enables edit mode only while it is false.
	 */
	boolean isEditingEnabled = false;
	/**
	 * When false, setEditMode does nothing at all, so edit mode can be neither turned on nor off
	 * and the listener is not called.
	 */
	public boolean canEnableEditMode = true;
	BaseActivity mActivity;
	SwipeRefreshLayout mSwipeRefreshLayout;
	RecyclerView mRecyclerView;
	private EditModeStateListener mEditModeStateListener;


	/**
	 * The transfer listener is registered here, before the adapter is attached to the
	 * RecyclerView.
	 */
	public ContentsAdapter(BaseActivity mActivity, SwipeRefreshLayout swipeRefreshLayout, RecyclerView recyclerView, RealmResults<EResource> originalContents, RealmResults<EResource> items) {
		super(recyclerView, items);
		this.mActivity = mActivity;
		this.mSwipeRefreshLayout = swipeRefreshLayout;
		this.mRecyclerView = recyclerView;
		this.mOriginalContents = originalContents;
		setupTransferUI();
	}

	/**
	 * mParent is assigned after the delegated constructor returns, so it is still null while
	 * setupTransferUI runs.
	 */
	public ContentsAdapter(BaseActivity mActivity, SwipeRefreshLayout swipeRefreshLayout, RecyclerView recyclerView, EResource parent, RealmResults<EResource> originalContents, RealmResults<EResource> items) {
		this(mActivity, swipeRefreshLayout, recyclerView, originalContents, items);
		mParent = parent;
	}

	/**
	 * OPTIONAL FUNCTIONS *******************************************************************************************************
	 */

	@Override
	public int getItemViewType(int position) {
		// Checks run in this order and the first match wins, so a resource answering true to
		// several checks gets the earlier type. Null or invalid (deleted) Realm objects get
		// VIEW_TYPE_INVALID_OBJECT; valid ones matching nothing get VIEW_TYPE_UNKNOWN.
		EResource resource = getItem(position);
		if (resource != null && resource.isValid()) {
			if (resource.isTask())
				return VIEW_TYPE_TASK;
			if (resource.isTaskList())
				return VIEW_TYPE_TASKLIST;
			if (resource.isFile())
				return VIEW_TYPE_IMAGE;
			if (resource.isTextContent())
				return VIEW_TYPE_TEXT;
			if (resource.isLink())
				return VIEW_TYPE_LINK;
			if (resource.isProject())
				return VIEW_TYPE_PROJECT;
			if (resource.isTaskReference())
				return VIEW_TYPE_TASK_REFERENCE;
			if (resource.isNoteReference())
				return VIEW_TYPE_NOTE_REFERENCE;
			if (resource.isTaskListReference())
				return VIEW_TYPE_TASKLIST_REFERENCE;
			if (resource.isProjectReference())
				return VIEW_TYPE_PROJECT_REFERENCE;

			return VIEW_TYPE_UNKNOWN;
		} else {
			return VIEW_TYPE_INVALID_OBJECT;
		}
	}


	/**
	 * VIEW TYPES *******************************************************************************************************
	 */
	// view types must be unique values
	public static final int VIEW_TYPE_TEXT = 0;

	/**
	 * A task and a task reference share one layout and one holder class, though they keep separate
	 * type values.
	 */
	public static final int VIEW_TYPE_TASK = 1;
	public static final int VIEW_TYPE_TASK_REFERENCE = 2;

	public static final int VIEW_TYPE_IMAGE = 3;

	public static final int VIEW_TYPE_NOTE_REFERENCE = 4;

	public static final int VIEW_TYPE_TASKLIST = 5;
	public static final int VIEW_TYPE_TASKLIST_REFERENCE = 6;

	public static final int VIEW_TYPE_LINK = 7;

	public static final int VIEW_TYPE_PROJECT = 8;

	public static final int VIEW_TYPE_PROJECT_REFERENCE = 9;

	/**
	 * Negative values mark the two fallback rows so they stay apart from the real content kinds
	 * counted from zero.
	 */
	public static final int VIEW_TYPE_UNKNOWN = -1;
	public static final int VIEW_TYPE_INVALID_OBJECT = -2;

	@LayoutRes
	@Override
	public int getLayoutRes(int viewType) {
		// Any view type not listed, for example a value added later without a case here, falls
		// back to the unknown-resource layout.
		switch (viewType) {

			case VIEW_TYPE_TASK:
			case VIEW_TYPE_TASK_REFERENCE:
				return R.layout.editor_list_item_task;
			case VIEW_TYPE_NOTE_REFERENCE:
				return R.layout.editor_list_item_note_reference;
			case VIEW_TYPE_TEXT:
				return R.layout.editor_list_item_text;
			case VIEW_TYPE_IMAGE:
				return R.layout.editor_list_item_image;

			case VIEW_TYPE_TASKLIST:
				return R.layout.editor_list_item_tasklist;
			case VIEW_TYPE_TASKLIST_REFERENCE:
				return R.layout.editor_list_item_tasklist_reference;

			case VIEW_TYPE_PROJECT:
				return R.layout.editor_list_item_project;
			case VIEW_TYPE_PROJECT_REFERENCE:
				return R.layout.editor_list_item_project_reference;

			case VIEW_TYPE_LINK:
				return R.layout.editor_list_item_link;
			case VIEW_TYPE_UNKNOWN:
				return R.layout.editor_list_item_unknown_res;
			case VIEW_TYPE_INVALID_OBJECT:
				return R.layout.editor_list_item_invalid_object;

			default:
				return R.layout.editor_list_item_unknown_res;
		}
	}

	@Override
	public ContentBaseViewHolder getViewHolder(View view, int viewType) {
		// Text and note references share EditorTextItemViewHolder, which gets the current
		// limitTextRows and notesBorders values; the image holder also receives the RecyclerView.
		switch (viewType) {
			case VIEW_TYPE_TEXT:
			case VIEW_TYPE_NOTE_REFERENCE:
				return new EditorTextItemViewHolder(mActivity, view, limitTextRows, notesBorders);
			case VIEW_TYPE_TASK:
			case VIEW_TYPE_TASK_REFERENCE:
				return new EditorTaskItemViewHolder(mActivity, view);

			case VIEW_TYPE_IMAGE:
				return new EditorImageItemViewHolder(mActivity, mRecyclerView, view);

			case VIEW_TYPE_TASKLIST:
			case VIEW_TYPE_TASKLIST_REFERENCE:
				return new EditorTaskListItemViewHolder(mActivity, view);

			case VIEW_TYPE_PROJECT:
			case VIEW_TYPE_PROJECT_REFERENCE:
				return new EditorProjectItemViewHolder(mActivity, view);


			case VIEW_TYPE_LINK:
				return new EditorLinkItemViewHolder(mActivity, view);
			case VIEW_TYPE_INVALID_OBJECT:
				return new EditorInvalidObjectItemViewHolder(mActivity, view);
			default:
				return new EditorUnknownResourceItemViewHolder(mActivity, view);
		}
	}

	/**
	 * OVERRIDE FUNCTIONS *******************************************************************************************************
	 */

	@Override
	public void onBindViewHolder(final ContentBaseViewHolder holder, EResource object, int position) {

		// A missing or deleted object is skipped, so the holder keeps whatever an earlier bind
		// gave it.
		if (object == null || !object.isValid()) {
			return;
		}

		final EResource container;
		final EResource content;
		final EResource reference;
		// A reference row shows its first content. The container is loaded from the database by
		// that content's first parent id, is null if that id is null, and is mParent only when
		// there is no first content, in which case the row is cleared below.
		if (object.isReference()) {

			// in case object is a reference: find the container (note, task list, project, etc.)
			EResource firstContent = object.getFirstContent();
			if (firstContent != null) {
				String parentResourceId = firstContent.getParentId(0);
				if (parentResourceId != null) {
					// A database lookup on every bind of a reference row whose content has a
					// parent id.
					container = new EResourceDAO().find(mActivity.getDB(), parentResourceId);
				} else {
					container = null;
				}
			} else {
				container = mParent;
			}
			content = firstContent;
			reference = object;
		} else {
			container = mParent;
			content = object;
			reference = null;
		}

		// Without content the listeners are removed, so the row does not respond to taps.
		if (content == null) {
			holder.itemView.setOnClickListener(null);
			holder.itemView.setOnLongClickListener(null);
			return;
		}

		// Content is set before the listeners so the holder is filled even if a tap arrives right
		// after.
		holder.setContent(container, content, reference);
		holder.itemView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {

				// The resource may have been deleted from Realm between binding and the tap, so
				// the menu opens only while it is still valid.
				if (content.isValid()) {
					// Image rows anchor the content menu on the image view instead of the whole
					// row.
					if (holder instanceof EditorImageItemViewHolder) {
						view = ((EditorImageItemViewHolder) holder).ivImage;
					}

					ContentMenu.open(mActivity, content, view);
				}
			}
		});
		holder.itemView.setOnLongClickListener(new View.OnLongClickListener() {
			@Override
			public boolean onLongClick(View view) {
				// Long-press only turns edit mode on; once it is on, the event is not consumed and
				// returns false.
				if (!isEditingEnabled) {
					ContentsAdapter.this.setEditMode(true);
					return true;
				}
				return false;
			}
		});


		// Drag handle visibility follows edit mode, then swipe limits are set from the holder's
		// current layout and swipe state.
		holder.setDrag(isEditingEnabled);
		setDragSwipeValues(holder, content);

		holder.itemView.setBackgroundColor(android.graphics.Color.TRANSPARENT);

	}

	@Override
	public void notifyItemRangeInserting(int positionStart, int itemCount) {
		// refresh the whole list only when requested
		if (refreshList) {
			refreshList = false;
			notifyDataSetChanging();
		} else {
			super.notifyItemRangeInserting(positionStart, itemCount);
		}
		// Both scroll helpers run after every notification but act only when their one-shot flag
		// is set.
		scrollToBottom();
		scrollToTop();
	}


	@Override
	public void notifyItemRangeChanging(int positionStart, int itemCount) {
		// refresh the whole list only when requested
		if (refreshList) {
			refreshList = false;
			notifyDataSetChanging();
		} else {
			super.notifyItemRangeChanging(positionStart, itemCount);
		}
		scrollToBottom();
		scrollToTop();
	}


	@Override
	public void notifyItemRangeRemoving(int positionStart, int itemCount) {
		// refresh the whole list only when requested
		if (refreshList) {
			refreshList = false;
			notifyDataSetChanging();
		} else {
			super.notifyItemRangeRemoving(positionStart, itemCount);
		}
		scrollToBottom();
		scrollToTop();
	}

	/**
	 * The 100 ms delay lets the RecyclerView lay out the new data first; the last position comes
	 * from the RecyclerView's current (wrapped) adapter count.
	 */
	public void scrollToBottom() {
		if (scrollBottom) {
			scrollBottom = false;
			if (mRecyclerView != null) {
				mRecyclerView.postDelayed(new Runnable() {
					@Override
					public void run() {
						if (mRecyclerView != null && mRecyclerView.getLayoutManager() != null && mRecyclerView.getAdapter() != null) {
							mRecyclerView.getLayoutManager().scrollToPosition(mRecyclerView.getAdapter().getItemCount() - 1);
						}
					}
				}, 100);
			}
		}
	}


	/**
	 * Same delayed one-shot pattern as scrollToBottom, targeting position 0.
	 */
	public void scrollToTop() {
		if (scrollTop) {
			scrollTop = false;
			if (mRecyclerView != null) {
				mRecyclerView.postDelayed(new Runnable() {
					@Override
					public void run() {
						if (mRecyclerView != null && mRecyclerView.getLayoutManager() != null) {
							mRecyclerView.getLayoutManager().scrollToPosition(0);
						}
					}
				}, 100);
			}
		}
	}


	/**
	 * A full refresh rebinds every row so each holder picks up the new drag state, and the
	 * listener is told after the refresh request.
	 */
	public void setEditMode(boolean edit) {
		if (canEnableEditMode) {
			isEditingEnabled = edit;
			notifyDataSetChanging();
			if (mEditModeStateListener != null)
				mEditModeStateListener.onEditStateChanged(edit);
		}
	}

	public void setEditModeStateListener(EditModeStateListener editModeStateListener) {
		mEditModeStateListener = editModeStateListener;
	}

	public interface EditModeStateListener {
		void onEditStateChanged(boolean editMode);
	}

	/**
	 * Called from every bind to restore swipe limits and the open or closed position, since
	 * holders are recycled between rows.
	 */
	private void setDragSwipeValues(final ContentBaseViewHolder holder, final EResource content) {

		// set swiping properties
		int dragStateFlags = holder.getDragStateFlags();
		int swipeStateFlags = holder.getSwipeStateFlags();

		// When the drag or swipe state of the holder has changed, the container background is
		// reset: transparent on Lollipop and later, the app background colour before that.
		if (((dragStateFlags & Draggable.STATE_FLAG_IS_UPDATED) != 0) ||
				(((swipeStateFlags & Swipeable.STATE_FLAG_IS_UPDATED) != 0))
		) {
			if (AndroidOS.hasLollipop()) {
				holder.containerLayout.setBackgroundColor(0);
			} else {
				holder.containerLayout.setBackgroundColor(Colors.get(R.color.backgroundColor));
			}


		}

		// Before layout the button container width is 0, so it is estimated as one action-bar
		// height per child; for example 3 buttons with a 56 px action bar give 168 px.
		int behindWidth = holder.llButtonsContainer.getWidth();
		if (behindWidth == 0)
			behindWidth = holder.llButtonsContainer.getChildCount() * UIUtils.getActioBarHeight(holder.llButtonsContainer.getContext());
		// With a known width the row may slide left by exactly that many pixels; with no buttons
		// it falls back to proportional mode and half the row width.
		if (behindWidth > 0) {

			// disable proportional slide
			holder.setProportionalSwipeAmountModeEnabled(false);

			// sets max allowed swipe per direction
			holder.setMaxLeftSwipeAmount(-behindWidth);
			holder.setMaxRightSwipeAmount(0);

			// swipe back to slide amount
			holder.setSwipeItemHorizontalSlideAmount(holder.isSwiped ? -behindWidth : 0);

		} else { // in case behind view is empty
			// enable proportional slide
			holder.setProportionalSwipeAmountModeEnabled(true);

			// sets max allowed swipe per direction
			holder.setMaxLeftSwipeAmount(-0.5f);
			holder.setMaxRightSwipeAmount(0);

			// swipe back to slide amount
			holder.setSwipeItemHorizontalSlideAmount(holder.isSwiped ? -0.5f : 0);
		}

		// Closed rows hide the buttons behind them so they cannot show through.
		if (holder.isSwiped == false) {
			holder.flBehindViews.setVisibility(View.GONE);
		}


	}

	/**
	 * OVERRIDE PARENT FUNCTIONS *******************************************************************************************************
	 */

	@Override
	public long getItemId(int position) {
		// Ids come from the resource id's hash, so a row keeps its stable id across rebinds while
		// the id is unchanged; invalid items use the parent's id.
		EResource resource = getItem(position);
		if (resource != null && resource.isValid()) {
			return resource.getId().hashCode();
		}
		return super.getItemId(position);
	}

	@Override
	public boolean onCheckCanStartDrag(ContentBaseViewHolder holder, int position, int x, int y) {
		if (holder == null) return false;

		// x, y --- relative from the itemView's top-left
		final View containerView = holder.containerLayout;
		final View ibMove = holder.ibDrag;

		final int offsetX = containerView.getLeft() + (int) (containerView.getTranslationX() + 0.5f);
		final int offsetY = containerView.getTop() + (int) (containerView.getTranslationY() + 0.5f);

		return ViewUtils.hitTest(ibMove, x - offsetX, y - offsetY);
	}

	@Override
	public void onMoveItem(int fromPosition, int toPosition) {
		// nothing to do
	}

	@Override
	public void onItemDragStarted(int position) {
	}

	@Override
	public void onItemDragFinished(int fromPosition, int toPosition, boolean result) {
		// Runs only for a completed drag that changed the position.
		if (result && fromPosition != toPosition)
			onItemMoved(fromPosition, toPosition);
	}

	@Override
	public boolean onCheckCanDrop(int draggingPosition, int dropPosition) {
		return true;
	}

	@Override
	public ItemDraggableRange onGetItemDraggableRange(ContentBaseViewHolder holder, int position) {
		// no drag-sortable range specified
		return null;
	}

	@Override
	public int onGetSwipeReactionType(ContentBaseViewHolder holder, int position, int x, int y) {
		if (ViewUtils.hitTest(holder.getSwipeableContainerView(), x, y)) {
			int swipeReactionType = Swipeable.REACTION_CAN_SWIPE_LEFT;
			return swipeReactionType;
		}
		return Swipeable.REACTION_CAN_NOT_SWIPE_ANY;
	}

	@Override
	public void onSwipeItemStarted(ContentBaseViewHolder holder, int position) {
		notifyDataSetChanged();
	}

	@Override
	public void onSetSwipeBackground(ContentBaseViewHolder holder, int position, int type) {

		if (type == Swipeable.DRAWABLE_SWIPE_NEUTRAL_BACKGROUND) {
			holder.flBehindViews.setVisibility(View.GONE);
		} else {
			holder.flBehindViews.setVisibility(View.VISIBLE);
		}
	}

	@Override
	public SwipeResultAction onSwipeItem(ContentBaseViewHolder holder, int position, int result) {
		if (result != Swipeable.RESULT_SWIPED_LEFT) {
			holder.isSwiped = false;
			holder.flBehindViews.setVisibility(View.GONE);
			return new UnpinResultAction(this, position);
		} else {
			holder.isSwiped = true;
			return new SwipeLeftResultAction(this, holder, position);
		}
	}

	/**
	 * LISTENER FUNCTIONS *******************************************************************************************************
	 */

	public interface EventListener {
		void onItemRemoved(int position);

		void onItemPinned(int position);

		void onItemViewClicked(View v, boolean pinned);
	}


	public interface OnContentClickListener {
		void onContentClick(RecyclerView.ViewHolder vh, EResource content);
	}


	public EventListener getEventListener() {
		return mEventListener;
	}

	public void setEventListener(EventListener eventListener) {
		mEventListener = eventListener;
	}


	/**
	 * No data moves during the drag, so fromPosition still points at the dragged item and
	 * toPosition at the item it was dropped on.
	 */
	public void onItemMoved(final int fromPosition, int toPosition) {


		// Without a parent the move needs the server: when the helper reports no connection, it
		// gets a retry that reruns this method with the same positions and a cancel that refreshes
		// all rows back to their order.
		if (mParent == null) {
			if (EUIUtils.isInternetOffDialog(mActivity, new Runnable() {
				                                 @Override
				                                 public void run() {
					                                 ContentsAdapter.this.onItemMoved(fromPosition, toPosition);
				                                 }
			                                 }, new Runnable() {
				                                 @Override
				                                 public void run() {
					                                 notifyDataSetChanging();
				                                 }
			                                 }
			)
					) {
				return;
			}
			// The spinner runs until the server request completes.
			mSwipeRefreshLayout.setRefreshing(true);
		}

		// map the drop position onto the index in the original contents
		EResource origItem;
		// The displayed list can differ from mOriginalContents, so the drop target is found there
		// by id; for example a target shown at position 2 but held at index 5 of the original
		// gives 5. If it is not found, or the list is null or empty, the displayed position is
		// used.
		int _toPosition = toPosition;
		if (mOriginalContents != null && mOriginalContents.size() > 0) {
			for (int i = 0; i < mOriginalContents.size(); i++) {
				EResource itemAtNewPosition = getItem(toPosition);
				if (itemAtNewPosition != null && itemAtNewPosition.isValid()) {
					origItem = mOriginalContents.get(i);
					if (origItem != null && origItem.isValid() && origItem.getId().equals(itemAtNewPosition.getId())) {
						_toPosition = i;
						break;
					}
				}
			}
		}

		final int finalIndex = _toPosition;

		// and get the item that was moved
		EResource resource = getItem(fromPosition);
		if (resource != null) {
			if (mParent != null) {
				// with a parent set, the move is stored locally
				final String parentId = mParent.getId();
				final String resourceId = resource.getId();
				DBManager.async(new DBManager.Transaction() {
					@Override
					public void execute(Realm realm) {
						new EContentDAO().move(realm, parentId, resourceId, fromPosition, finalIndex, null);
					}
				});
			} else {
				// Set before the request so the Realm change it causes refreshes the whole list
				// once; the spinner is stopped on the UI thread whatever the response.
				refreshList = true;
				new EResourceDAO().executeAsyncMoveRequest(null, resource, _toPosition, new BaseServerDAO.WebTransaction() {
					@Override
					public void onComplete(EResponse response) {
						mActivity.runOnUiThread(new Runnable() {
							@Override
							public void run() {
								mSwipeRefreshLayout.setRefreshing(false);
							}
						});
					}
				});
			}
		}
	}


	/**
	 * Closes a swipe by rebinding just that row, or every row when the position is unknown;
	 * onCleanUp drops the adapter reference.
	 */
	private static class UnpinResultAction extends SwipeResultActionDefault {
		private ContentsAdapter mAdapter;
		private final int mPosition;

		UnpinResultAction(ContentsAdapter adapter, int position) {
			mAdapter = adapter;
			mPosition = position;
		}

		@Override
		protected void onPerformAction() {
			super.onPerformAction();
			if (mPosition != RecyclerView.NO_POSITION)
				mAdapter.notifyItemChanging(mPosition);
			else
				mAdapter.notifyDataSetChanging();
		}

		@Override
		protected void onCleanUp() {
			super.onCleanUp();
			// clear the references
			mAdapter = null;
		}
	}

	/**
	 * Keeps the row slid open in the swiped direction and rebinds it; onItemPinned is reported
	 * after the slide only when mSetPinned is true.
	 */
	private static class SwipeLeftResultAction extends SwipeResultActionMoveToSwipedDirection {
		private ContentsAdapter mAdapter;
		private final int mPosition;
		private boolean mSetPinned;
		private ContentBaseViewHolder mHolder;

		SwipeLeftResultAction(ContentsAdapter adapter, ContentBaseViewHolder holder, int position) {
			mAdapter = adapter;
			mPosition = position;
			mHolder = holder;
		}

		@Override
		protected void onPerformAction() {
			super.onPerformAction();

			mAdapter.notifyItemChanging(mPosition);
		}

		@Override
		protected void onSlideAnimationEnd() {
			super.onSlideAnimationEnd();

			if (mSetPinned) {
				if (mAdapter.mEventListener != null)
					mAdapter.mEventListener.onItemPinned(mPosition);
			}


		}

		@Override
		protected void onCleanUp() {
			super.onCleanUp();
			// clear the references
			mAdapter = null;
		}
	}

	/**
	 * Private aliases so the constants can be written as Swipeable.X and Draggable.X.
	 */
	private interface Swipeable extends SwipeableItemConstants {
	}

	private interface Draggable extends DraggableItemConstants {
	}


	/**
	 * OTHER FUNCTIONS *******************************************************************************************************
	 */


	public void loadAdapterToRecyclerView(RecyclerView.LayoutManager layoutManager) {

		// Stable ids must be turned on before the adapter is set on the RecyclerView, which
		// refuses the change once observers are registered.
		setHasStableIds(true);

		// touch guard manager
		mRecyclerViewTouchActionGuardManager = new RecyclerViewTouchActionGuardManager();
		// Vertical scrolling is held back while item animations run.
		mRecyclerViewTouchActionGuardManager.setInterceptVerticalScrollingWhileAnimationRunning(true);
		mRecyclerViewTouchActionGuardManager.setEnabled(true);

		// drag & drop manager
		mRecyclerViewDragDropManager = new RecyclerViewDragDropManager();
		mRecyclerViewDragDropManager.setDraggingItemShadowDrawable(
				(NinePatchDrawable) ContextCompat.getDrawable(mRecyclerView.getContext(), R.drawable.material_shadow_z3));


		// swipe manager
		mRecyclerViewSwipeManager = new RecyclerViewSwipeManager();

		// Order matters: the drag wrapper is created first and then wrapped for swiping, and only
		// the outer wrapper is set on the RecyclerView.
		mWrappedAdapter = mRecyclerViewDragDropManager.createWrappedAdapter(this);      // wrap for dragging
		mWrappedAdapter = mRecyclerViewSwipeManager.createWrappedAdapter(mWrappedAdapter);      // wrap for swiping

		final GeneralItemAnimator animator = new DraggableItemAnimator();
		// disable change animations
		animator.setSupportsChangeAnimations(false);

		mRecyclerView.setLayoutManager(layoutManager);
		mRecyclerView.setAdapter(mWrappedAdapter);  // requires *wrapped* adapter
		mRecyclerView.setItemAnimator(animator);

		// Before API 21 there is no view elevation, so shadows are drawn by an item decoration.
		if (!supportsViewElevation()) {
			mRecyclerView.addItemDecoration(new ItemShadowDecorator((NinePatchDrawable) ContextCompat.getDrawable(mRecyclerView.getContext(), R.drawable.material_shadow_z1)));
		}

		// Managers are attached only after the adapter and animator are in place.
		mRecyclerViewTouchActionGuardManager.attachRecyclerView(mRecyclerView);
		mRecyclerViewSwipeManager.attachRecyclerView(mRecyclerView);
		mRecyclerViewDragDropManager.attachRecyclerView(mRecyclerView);
	}

	public boolean supportsViewElevation() {
		return (Build.VERSION.SDK_INT >= 21);
	}

	/**
	 * The drag, swipe and touch guard managers are released and the RecyclerView is detached. Only
	 * then are the wrapper adapters released.
	 */
	public void onDestroyView() {
		if (mRecyclerViewDragDropManager != null) {
			mRecyclerViewDragDropManager.release();
			mRecyclerViewDragDropManager = null;
		}

		if (mRecyclerViewSwipeManager != null) {
			mRecyclerViewSwipeManager.release();
			mRecyclerViewSwipeManager = null;
		}

		if (mRecyclerViewTouchActionGuardManager != null) {
			mRecyclerViewTouchActionGuardManager.release();
			mRecyclerViewTouchActionGuardManager = null;
		}

		if (mRecyclerView != null) {
			mRecyclerView.setItemAnimator(null);
			mRecyclerView.setAdapter(null);
			// With the view nulled, pending scroll runnables and transfer updates skip their view
			// lookups, and loadAdapterToRecyclerView cannot run again on this adapter.
			mRecyclerView = null;
		}

		if (mWrappedAdapter != null) {
			WrapperAdapterUtils.releaseAll(mWrappedAdapter);
			mWrappedAdapter = null;
		}
	}

	/**
	 * Always false, so the transfer listener adds no offset when turning a list index into an
	 * adapter position.
	 */
	public boolean hasHeader() {
		return false;
	}

	/**
	 * TRANSFER PROGRESS *******************************************************************************************************
	 */


	Transfers.TransferListener transferListener = new Transfers.TransferListener() {
		// Called off the UI thread, so it hops to the UI thread, finds the first item whose id
		// equals the transfer id, and passes progress only to an on-screen image holder; rows off
		// screen are not updated.
		@Override
		public void onProgress(final String transferId, final Transfers.Info transferInfo) {
			if (mActivity != null) {
				mActivity.runOnUiThread(new Runnable() {
					@Override
					public void run() {
						if (mItems.size() > 0) {
							for (int i = 0; i < mItems.size(); i++) {
								if (mItems.get(i).isValid() && transferId.equals(mItems.get(i).getId())) {
									int recyclerPosition;
									// Adds 1 only when a header precedes the items.
									recyclerPosition = i + (hasHeader() ? 1 : 0);

									if (mRecyclerView != null) {
										RecyclerView.ViewHolder vh = mRecyclerView.findViewHolderForAdapterPosition(recyclerPosition);
										if (vh != null && vh instanceof EditorImageItemViewHolder) {
											((EditorImageItemViewHolder) vh).showProgress(transferInfo);
										}
									}

									break;
								}
							}
						}

					}
				});
			}
		}
	};


	/**
	 * Registered under the class name rather than per instance, so every ContentsAdapter uses the
	 * same key.
	 */
	public void setupTransferUI() {
		Transfers.addTransferListener(this.getClass().getName(), transferListener);
	}

}
