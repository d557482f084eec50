/*
 * Manages the child contents of a parent resource stored in a Realm database: inserting,
 * converting between text and task, and reordering. Each change runs through updateValues with an
 * UpdateTransaction, where update edits the parent resource and onUpdateCompleted then reports the
 * result. Reporting either starts a file upload, sends an asynchronous request to the server when
 * the DAO is not local, or completes the caller's transaction with a 200 response. The text and
 * task conversions delete the old item and reinsert a new one at the same index through
 * addContent.
 */
package io.edo.db;

import io.edo.api.edo.support.BaseServerDAO;
import io.edo.api.edo.support.EResponse;
import io.edo.edomobile.TransferService;
import io.edo.utils.Lists;
import io.realm.Realm;

public class EContentDAO extends EResourceDAO {
    public EContentDAO() {
        this(false);
    }

    /**
     * The local flag goes to the superclass, and parentLocation becomes "content", which is used
     * later when building positions and insert activities.
     */
    public EContentDAO(boolean local) {
        super(local);
        setParentLocation("content");
    }

    /**
     * An index of -1 tells the indexed overload to append at the end of the parent's contents.
     */
    public synchronized void addContent(final Realm realm, final String parentId,
        final EResource content, final BaseServerDAO.WebTransaction transaction) {
        addContent(realm, parentId, -1, content, transaction);
    }

    public synchronized void addContent(final Realm realm, final String parentId,
        final int index, final EResource content, final BaseServerDAO.WebTransaction transaction) {
        updateValues(realm, parentId, new BaseDAO.UpdateTransaction<EResource>() {
            @Override
            public void update(EResource resource) {
                if (resource != null) {
                    // Content with no positions gets one pointing at this parent, so it is placed
                    // under parentId before being added.
                    if (Lists.size(content.getPositions()) <= 0) {
                        content.setPositions(Lists.newList(resource.toPosition(parentLocation)));
                    }

                    if (index == -1) {
                        resource.addContent(content);
                    } else {
                        resource.addContent(index, content);
                    }
                }
            }

            @Override
            public void onUpdateCompleted(EResource resource) {
                if (content != null) {
                    // Files never produce a server activity here: a pending upload starts the
                    // TransferService, and the transaction completes at once with 200, before any
                    // upload finishes.
                    if (content.isFile()) {
                        if (content.isPendingUpload()) {
                            TransferService.startUpload();
                        }

                        if (transaction != null) {
                            transaction.onComplete(new EResponse(200));
                        }
                    } else if (!local) {
                        EActivity activity = EActivity.insertActivity(content, parentLocation);
                        if (index != -1) {
                            activity.setIndex(index);
                        }

                        executeRequestAsync(activity, transaction);
                    } else if (transaction != null) {
                        transaction.onComplete(new EResponse(200));
                    }
                }
            }
        });
    }

    public void addReferenceToParent(Realm realm, EResource content, String parentId,
        BaseServerDAO.WebTransaction transaction) {
        // Content that is not yet stored locally is first added to the home container, so the
        // reference created below points at a stored resource.
        if (!new EResourceDAO(true).exists(realm, content.getId())) {
            new EContainerDAO(true).addContentToHome(realm, content, null);
        }

        // When the parent is not found, nothing is added and the transaction is never completed.
        EResource destination = find(realm, parentId);
        if (destination != null) {
            addContent(realm, parentId,
                EReferences.create(destination.toPosition("content"),
                    content),
                transaction);
        }
    }

    public synchronized void switchToTask(Realm realm, String parentId, String contentId,
        BaseServerDAO.WebTransaction transaction) {
        EResource parent = find(realm, parentId);

        if (parent != null && parent.getContents().size() > 0) {
            int index = parent.indexOfContentBy(contentId);

            if (index >= 0) {
                EResource currentContent = (EResource) parent.getContents().get(index);
                String contentText = currentContent.getText();

                EResource copyContent =
                    ETasks.create(parent.toPosition("content"),
                        contentText == null ? "" : contentText, "todo",
                        null, null);

                // Deleting before inserting makes the index refer to the slot left free by the
                // removed item.
                delete(realm, contentId);
                addContent(realm, parentId, index, copyContent, transaction);
            }
        }
    }

    public synchronized void switchToText(Realm realm, String parentId, String taskId,
        BaseServerDAO.WebTransaction transaction) {
        EResource parent = find(realm, parentId);

        if (parent != null && parent.getContents().size() > 0) {
            int index = parent.indexOfContentBy(taskId);

            if (index >= 0) {
                EResource currentContent = (EResource) parent.getContents().get(index);
                String contentText = currentContent.getText();

                // Unlike switchToTask, a null text is passed through unchanged.
                EResource copyContent =
                    ETextContents.create(parent.toPosition("content"),
                        contentText, null, null);

                delete(realm, taskId);
                addContent(realm, parentId, index, copyContent, transaction);
            }
        }
    }

    public synchronized void move(Realm realm, String parentId, final String contentId,
        final int startIndex, final int finalIndex, final BaseServerDAO.WebTransaction transaction) {
        // A negative target, or a missing content further down, returns without completing the
        // transaction.
        if (finalIndex < 0) {
            return;
        }

        final EResource content = find(realm, contentId);
        if (content == null) {
            return;
        }

        updateValues(realm, parentId, new BaseDAO.UpdateTransaction<EResource>() {
            @Override
            public void update(EResource resource) {
                if (resource != null) {
                    // The local reorder happens only when finalIndex is within the list, so a list
                    // of 3 accepts 0 to 2. The server request in onUpdateCompleted is still sent
                    // when the local move is skipped.
                    if (finalIndex < Lists.size(resource.getContents())) {
                        resource.getContents().move(startIndex, finalIndex);
                    }
                }
            }

            @Override
            public void onUpdateCompleted(EResource resource) {
                if (!local) {
                    executeAsyncMoveRequest(resource, content, finalIndex, transaction);
                } else if (transaction != null) {
                    transaction.onComplete(new EResponse(200));
                }
            }
        });
    }
}
