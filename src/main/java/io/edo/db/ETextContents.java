package io.edo.db;

import java.util.List;

public class ETextContents {


    /**
     * Creates a new text resource; non-null text is wrapped in a paragraph.
     * @param position
     * @param text
     * @param attachments
     * @param comments
     * @return
     */
    public static EResource create(EPosition position, String text, List<EResource> attachments, List<EResource> comments) {
        EResource textContent = new EResource();
        textContent.setKind("edo#text");

        // Null text becomes "" with no paragraph. Any other text is wrapped, so "hi" becomes
        // "<p>hi</p>" and "" becomes "<p></p>".
        if(text == null){
            text = "";
        } else {
            text = "<p>"+ text +"</p>";
        }

        textContent.setText(text);
        textContent.setAttachments(attachments);
        textContent.setComments(comments);

        textContent.addPosition(position);
        textContent.setcDate(System.currentTimeMillis());
        textContent.setmDate(System.currentTimeMillis());

        return textContent;
    }



}
