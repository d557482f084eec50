/*
 * Reads and changes daily agenda pages, stored as EResource rows of kind edo#page keyed by a page
 * date, both in the local Realm and through server requests. Local lookups start from query, which
 * adds the kind filter, and findPage narrows that to one date. Content is added along one path:
 * addReferenceToPage makes sure the content is stored, wraps it in a reference and passes it to
 * addContentToPage, which appends it to the page for that date or builds a new page through
 * EPages.create and upserts it.
 */
package io.edo.agenda.db;

import io.edo.api.edo.support.BaseServerDAO;
import io.edo.api.edo.support.EResponse;
import io.edo.db.BaseDAO;
import io.edo.db.EActivity;
import io.edo.db.EContainerDAO;
import io.edo.db.EContentDAO;
import io.edo.db.EReferences;
import io.edo.db.EResource;
import io.edo.db.EResourceDAO;
import io.edo.db.support.EOperationParams;
import io.realm.Realm;
import io.realm.RealmQuery;

import java.util.ArrayList;
import java.util.List;

/**
 * Daily Agenda
 * <p>
 * can have references of:
 * content
 * pending tasks
 * <p>
 */

public class EPageDAO extends BaseDAO<EResource> {
    @Override
    public Class<EResource> getModelClass() {
        return EResource.class;
    }

    @Override
    public synchronized RealmQuery<EResource> query(Realm realm) {
        // The kind filter keeps every query that starts here, including findPage and delete's page
        // lookup, from returning a resource of another kind.
        return super.query(realm).equalTo("kind", "edo#page");
    }

    /**
     * The date is compared exactly as given, with no conversion, unlike movePending, which runs
     * its date through EResource.convertToPageDate.
     */
    public synchronized RealmQuery<EResource> findPage(Realm realm, long pageDate) {
        return query(realm).equalTo("date", pageDate);
    }

    public synchronized void getByDate(long date, BaseServerDAO.WebTransaction transaction) {
        EActivity activity = EActivity.findActivity(null, "edo#page");
        EOperationParams params = new EOperationParams();
        params.date = date;
        activity.setFilter(params);
        executeRequestAsync(activity, transaction);
    }

    public synchronized void get(String id, BaseServerDAO.WebTransaction transaction) {
        super.get(id, "edo#page", transaction);
    }

    public synchronized void dropAllAndReget(Realm realm, BaseServerDAO.WebTransaction transaction) {
        super.dropAllAndReget(realm, "edo#page", transaction);
    }

    public synchronized void movePending(String taskId, long date, BaseServerDAO.WebTransaction transaction) {
        EActivity activity = new EActivity();
        activity.setEvent("move_pending");
        activity.setEntityKind("edo#page");
        activity.setEntityId(taskId);

        EOperationParams params = new EOperationParams();
        params.destinationPageDate = EResource.convertToPageDate(date);

        activity.setParams(params);

        executeRequestAsync(activity, transaction);
    }

    //======================================================================================
    public void addReferenceToPage(
            final Realm realm,
            final EResource content,
            long destinationPageDate,
            final BaseServerDAO.WebTransaction transaction) {

        // A zero date is rejected before anything is stored, and the transaction, if one is given,
        // gets a response built with code 500.
        if (destinationPageDate == 0) {
            if(transaction != null) {
                transaction.onComplete(new EResponse(500));
            }
            return;
        }

        // Content not found locally is added to home first; content that already exists is left
        // where it is.
        if (!new EResourceDAO(true).exists(realm, content.getId())) {
            new EContainerDAO(true).addContentToHome(realm, content, null);
        }

        EResource reference = EReferences.create(null, content);

        addContentToPage(realm, reference, destinationPageDate, transaction);
    }

    public void addContentToPage(final Realm realm, final EResource content, long destinationPageDate, final BaseServerDAO.WebTransaction transaction) {
        // findFirst returns null when no page has that date, which sends the content into a newly
        // created page instead.
        EResource page = findPage(realm, destinationPageDate).findFirst();
        if (page != null) {
            new EContentDAO().addContent(realm, page.getId(), content, transaction);
        } else {
            createNewPage(realm, content, destinationPageDate, transaction);
        }
    }

    public synchronized void createNewPage(Realm realm, EResource content, long date,
            final BaseServerDAO.WebTransaction transaction) {

        List<EResource> list = new ArrayList<>();

        // A null content yields a page with no contents, because EPages.create leaves contents
        // unset for an empty list.
        if (content != null) {
            list.add(content);
        }

        EResource newPage = EPages.create(list, date);
        upsert(realm, newPage, transaction);
    }
    //======================================================================================

    ///////////DELETE//////////////
    public synchronized void delete(Realm realm, String pageId, Long pageDate) {
        // pageDate is unboxed for findPage, so it must not be null; the page is matched by date
        // while its contents below are matched by pageId, so both arguments must describe the same
        // page.
        super.delete(realm, findPage(realm, pageDate));

        EResourceDAO eResourceDAO = new EResourceDAO(true);
        // Removes every resource that has a position whose pId equals pageId.
        RealmQuery<EResource> query = eResourceDAO.query(realm).equalTo("positions.pId", pageId);
        eResourceDAO.delete(realm, query);
    }
}
