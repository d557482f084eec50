/*
 * Builds the CustomPopupMenu item lists for one content's menu, and each item is a Runnable that
 * calls back into the given ContentMenu. getGeneralItems and getSectionItems produce separate
 * groups. getGeneralItems places the reference-removal entries from getReferenceItem between Info
 * and Delete. Labels are chosen from ContentMenu state when a list is built, so a list must be
 * rebuilt after that state changes.
 */
package io.edo.agenda.ui.utils;

import io.edo.agenda.R;
import io.edo.db.EResourceDAO;
import io.edo.ui.utils.CustomPopupMenu;
import io.edo.utils.Lists;
import io.edo.utils.Strings;

import java.util.ArrayList;
import java.util.List;

public class ContentMenuItemsManager {

    /**
     * The delete flag is passed unchanged to contentMenu.delete when the item is tapped.
     */
    public static List<CustomPopupMenu.Item> getGeneralItems(final ContentMenu contentMenu, final String referenceId, final boolean delete) {
        List<CustomPopupMenu.Item> items = new ArrayList<>();
        items.add(new CustomPopupMenu.Item(R.string.share, new Runnable() {
            @Override
            public void run() {
                contentMenu.shareTPA();
            }
        }));
        items.add(new CustomPopupMenu.Item(R.string.info, new Runnable() {
            @Override
            public void run() {
                contentMenu.info();
            }
        }));

        items.addAll(getReferenceItem(contentMenu, referenceId));

        items.add(new CustomPopupMenu.Item(R.string.delete, new Runnable() {
            @Override
            public void run() {
                contentMenu.delete(delete);
            }
        }));
        return items;
    }

    public static List<CustomPopupMenu.Item> getSectionItems(final ContentMenu contentMenu, final boolean suppurtPinned) {
        List<CustomPopupMenu.Item> items = new ArrayList<>();
        // The pin and archive labels reflect pinned and archived at build time. A tap calls pin()
        // or archive() whatever the label shows.
        if (suppurtPinned)
            items.add(new CustomPopupMenu.Item((contentMenu.pinned?R.string.unpin:R.string.pin), new Runnable() {
                @Override
                public void run() {
                    contentMenu.pin();
                }
            }));

        items.add(new CustomPopupMenu.Item(R.string.moveToCollection , new Runnable() {
            @Override
            public void run() {
                contentMenu.moveToCollection();
            }
        }));
        // The label comes from AgendaUI.getPremiumFeatureString rather than the plain string id.
        items.add(new CustomPopupMenu.Item(AgendaUI.getPremiumFeatureString(R.string.linkToADay), new Runnable() {
            @Override
            public void run() {
                contentMenu.referenceToADay();
            }
        }));

        // Projects get no link-to-project entry, and a null kind leaves it out too.
        if (contentMenu.kind!=null && !"edo#project".equals(contentMenu.kind))
            items.add(new CustomPopupMenu.Item(R.string.linkToProject , new Runnable() {
            @Override
            public void run() {
                contentMenu.linkToProject();
            }
        }));

        items.add(new CustomPopupMenu.Item((contentMenu.archived?R.string.unarchive:R.string.archive), new Runnable() {
            @Override
            public void run() {
                contentMenu.archive();
            }
        }));
        return items;
    }

    /**
     * Returns an empty list when the content has no id.
     */
    public static List<CustomPopupMenu.Item> getReferenceItem(final ContentMenu contentMenu, final String referenceId) {
        List<CustomPopupMenu.Item> items = new ArrayList<>();
        final String contentId = contentMenu.contentId;
        if (contentId!=null) {
            // A known reference id yields a single Remove link entry. Otherwise each parent-child
            // reference of this content found in the database yields one entry; for example,
            // content referenced from two parents gives two entries, each removing its own child
            // reference id.
            if (referenceId != null) {
                items.add(new CustomPopupMenu.Item(R.string.removeLink, new Runnable() {
                    @Override
                    public void run() {
                        // This reads contentMenu.contentId at tap time, while the loop below uses
                        // the id captured when the list was built.
                        ContentMenu.removeReference(referenceId, contentMenu.contentId, contentMenu.mOnCompletedListener);
                    }
                }));
            } else {
                final List<EResourceDAO.ParentChild> parentChildList = new EResourceDAO().findAllParentsOfReferencesOf(contentMenu.activity.getDB(), contentId);
                if (Lists.size(parentChildList) > 0)
                    for (EResourceDAO.ParentChild parentChild : parentChildList) {
                        final String text = parentChild.parent.getTitle();
                        final String refId= parentChild.child.getId();
                        items.add(new CustomPopupMenu.Item(Strings.get(R.string.removeFrom)+" "+text, new Runnable() {
                            @Override
                            public void run() {
                                ContentMenu.removeReference(refId, contentId, contentMenu.mOnCompletedListener);
                            }
                        }));
                    }
            }
        }

        return items;
    }
}
