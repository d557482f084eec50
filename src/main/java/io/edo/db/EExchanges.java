/*
 * Creates an unsaved email exchange resource that carries the recipient, the message text and the
 * given resource as its content.
 */
package io.edo.db;

public class EExchanges {

    public static EResource createEmail(String recipient, String text, EResource content) {
        EResource entity = new EResource();
        entity.setKind("edo#exchange");
        entity.setType("email");
        entity.setRecipient(recipient);
        entity.setText(text);
        entity.addContent(content);
        return entity;
    }

}
