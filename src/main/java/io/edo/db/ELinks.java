/*
 * Creates a new link resource for a URL, placed at the given position, with creation and
 * modification times set to now.
 */
package io.edo.db;

public class ELinks {

    public static EResource create(EPosition position, String url) {
        EResource entity = new EResource();
        entity.setKind("edo#link");
        entity.setWebLink(url);
        entity.addPosition(position);
        entity.setcDate(System.currentTimeMillis());
        entity.setmDate(System.currentTimeMillis());
        return entity;
    }

}
