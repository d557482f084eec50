/*
 * Factory helpers that build unsaved collection EResource objects, either new or copied from an
 * existing one.
 */
package io.edo.db;

public class ECollections {

    public static final String STATUS_TODO = "todo";
    public static final String STATUS_DONE = "done";
    public static final String STATUS_ARCHIVED = "archived";

    public static EResource create(EPosition collectionPosition, String status, String color) {
        EResource collection = new EResource();
        collection.setKind("edo#collection");
        // The status string, such as STATUS_TODO, becomes the collection's name.
        collection.setName(status);
        collection.setHexColor(color);
        collection.addPosition(collectionPosition);

        return collection;
    }

    /**
     * Copies only the id, kind, name, color and positions, with the positions taken from
     * getPositionsCopy. No other field of the source is carried over.
     */
    public static EResource copy(EResource collection) {
        EResource result
                = new EResource();
        result.setId(collection.getId());
        result.setKind(collection.getKind());
        result.setName(collection.getName());
        result.setHexColor(collection.getHexColor());
        result.setPositions(collection.getPositionsCopy());
        return result;
    }
}
