/*
 * Builds, without storing, an edo#page resource for a date, stamped with the current user and
 * creation time; each given content gets a content position from the page, and a null or empty
 * list leaves contents unset.
 */
package io.edo.agenda.db;

import io.edo.db.EResource;
import io.edo.db.support.CurrentUser;

import java.util.List;

/**
 * these static methods implement missing features on model classes
 */
public class EPages {

    public static EResource create(List<EResource> contents, long pageDate) {
        EResource page = new EResource();
        page.setKind("edo#page");
        page.setCreatedBy(CurrentUser.getId());
        page.setcDate(System.currentTimeMillis());
        page.setDate(pageDate);

        if (contents != null && contents.size() > 0) {

            for (EResource content : contents) {
                content.addPosition(page.toPosition("content"));
            }

            page.setContents(contents);
        }

        return page;
    }

}
