/*
 * Builds an unsaved EResource of kind "edo#comment" with its author, text, one position, and
 * creation and modification times from the system clock.
 */
package io.edo.db;

public class EComments {
    public static EResource create(EPosition commentPosition, String createdBy, String text) {
        EResource note = new EResource();
        note.setKind("edo#comment");
        note.setCreatedBy(createdBy);
        note.setText(text);
        note.setcDate(System.currentTimeMillis());
        note.addPosition(commentPosition);
        note.setcDate(System.currentTimeMillis());
        note.setmDate(System.currentTimeMillis());

        return note;
    }
}
