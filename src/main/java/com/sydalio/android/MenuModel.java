/*
 * Holds one Menu element from the meta XML. The constructor copies the id, title, titleCondensed
 * and layoutName attributes, then replaces placeholder titles with the values they point to.
 * SydalioMeta builds one per element and reads the id and layoutName fields directly when
 * searching, while the private getters and toString only read the fields.
 */
package com.sydalio.android;

import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;

final class MenuModel {

    private static final String ID_KEY = "id";
    private static final String ID_REF_KEY = "$id";
    private static final String TITLE_KEY = "title";
    private static final String TITLE_REF_KEY = "$title";
    private static final String TITLE_CONDENSED_KEY = "titleCondensed";
    private static final String LAYOUT_NAME_KEY = "layoutName";

    /**
     * Each field stays null when its attribute is absent, and such an entry never matches a lookup
     * on that field in SydalioMeta.
     */
    String id;

    String title;

    String titleCondensed;

    String layoutName;

    MenuModel(Element eMenu) {
        super();

        NamedNodeMap mapMenu = eMenu.getAttributes();
        Node menuElement = null;
        String menuCName = null;
        // getTextContent of an attribute node yields its value, and attributes with any other name
        // are ignored.
        for (int i = 0; i < mapMenu.getLength(); i++) {
            menuElement = mapMenu.item(i);
            menuCName = menuElement.getTextContent();
            switch (menuElement.getNodeName()) {
                case ID_KEY:
                    id = menuCName;
                    break;
                case TITLE_KEY:
                    title = menuCName;
                    break;
                case TITLE_CONDENSED_KEY:
                    titleCondensed = menuCName;
                    break;
                case LAYOUT_NAME_KEY:
                    layoutName = menuCName;
                    break;
                default:
                    break;
            }
        }

        // "$id" and "$title" refer to the values of other attributes
        if (title != null) {
            switch (title) {
                case ID_REF_KEY:
                    title = id;
                    break;

                default:
                    break;
            }
        }

        // Title is resolved before titleCondensed, so references chain: with id "home", title
        // "$id" and titleCondensed "$title", title becomes "home" and titleCondensed also becomes
        // "home". A title of "$title" is left as it is.
        if (titleCondensed != null) {
            switch (titleCondensed) {
                case ID_REF_KEY:
                    titleCondensed = id;
                    break;
                case TITLE_REF_KEY:
                    titleCondensed = title;
                    break;

                default:
                    break;
            }
        }
    }

    /**
     * Repeats the constructor's placeholder step on the current field values, in the same order.
     */
    private void resolveReferences() {
        if (title != null) {
            switch (title) {
                case ID_REF_KEY:
                    title = id;
                    break;

                default:
                    break;
            }
        }

        if (titleCondensed != null) {
            switch (titleCondensed) {
                case ID_REF_KEY:
                    titleCondensed = id;
                    break;
                case TITLE_REF_KEY:
                    titleCondensed = title;
                    break;

                default:
                    break;
            }
        }
    }

    private String getTitle() {
        return title;
    }


    private String getTitleCondensed() {
        return titleCondensed;
    }

    private String getLayoutName() {
        return layoutName;
    }

    private String getId() {
        return id;
    }

    @Override
    public final String toString() {
        return "MenuModel: id = " + id + "; title = " + title
                + "; titleCondensed = " + titleCondensed + "; layoutName = "
                + layoutName + ";";
    }

}
