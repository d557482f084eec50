package io.edo.ui.views.richeditor;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Color;
import android.os.Handler;
import android.os.Looper;
import android.util.AttributeSet;
import android.webkit.JavascriptInterface;
import android.webkit.ValueCallback;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import androidx.annotation.Nullable;

import io.edo.ui.utils.ETheme;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONTokener;

/**
 * A rich-text editor: a WebView showing a small page whose editable body holds the HTML. The
 * formatting methods run document.execCommand in the page. The page reports back through a
 * JavaScript interface (see EditorBridge): the HTML after every change, and the formats at the
 * caret, which arrive here as a Decoration. Listeners are called on the main thread.
 *
 * Until the page has loaded, setHtml and setPlaceholder rebuild the page with their values, other
 * commands wait for the load, and getHtml answers with the HTML last set or reported.
 */
public class RichEditor extends WebView {

    /**
     * Name of the JavaScript interface object in the page.
     */
    public static final String JS_INTERFACE_NAME = "RichEditorBridge";

    /**
     * Base URL of the page, which makes relative links and images in the HTML resolvable.
     */
    private static final String BASE_URL = "file:///android_asset/";

    private final Handler mainHandler = new Handler(Looper.getMainLooper());

    private String mHtml = "";
    private String mPlaceholder = "";
    private boolean isReady = false;
    private final List<String> pendingScripts = new ArrayList<>();

    private OnChangesListener mChangesListener;
    private OnDecorationChangeListener mDecorationChangeListener;

    public RichEditor(Context context) {
        super(context);
        init();
    }

    public RichEditor(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public RichEditor(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init();
    }

    @SuppressLint({"SetJavaScriptEnabled", "AddJavascriptInterface"})
    private void init() {
        if (isInEditMode()) {
            return;
        }

        setBackgroundColor(Color.TRANSPARENT);
        setVerticalScrollBarEnabled(false);
        setHorizontalScrollBarEnabled(false);
        getSettings().setJavaScriptEnabled(true);
        addJavascriptInterface(new EditorBridge(), JS_INTERFACE_NAME);
        setWebViewClient(new EditorWebViewClient());

        loadEditorPage();
    }

    // - - - Content

    /**
     * Replaces the content. This is not reported as a change.
     */
    public void setHtml(@Nullable String html) {
        mHtml = html != null ? html : "";
        if (isReady) {
            exec("RE.setHtml(" + quote(mHtml) + ");");
        } else {
            loadEditorPage();
        }
    }

    /**
     * Reads the current HTML from the page. Before the page has loaded the listener gets the HTML
     * last set.
     */
    public void getHtml(final OnHtmlListener listener) {
        if (listener == null) {
            return;
        }

        if (!isReady) {
            final String html = mHtml;
            runOnMainThread(new Runnable() {
                @Override
                public void run() {
                    listener.onHtml(html);
                }
            });
            return;
        }

        evaluateJavascript("RE.getHtml();", new ValueCallback<String>() {
            @Override
            public void onReceiveValue(String value) {
                String html = decodeJsString(value);
                if (html != null) {
                    mHtml = html;
                } else {
                    html = mHtml;
                }
                listener.onHtml(html);
            }
        });
    }

    /**
     * The text shown while the editor is empty.
     */
    public void setPlaceholder(@Nullable String placeholder) {
        mPlaceholder = placeholder != null ? placeholder : "";
        if (isReady) {
            exec("RE.setPlaceholder(" + quote(mPlaceholder) + ");");
        } else {
            loadEditorPage();
        }
    }

    public void setOnChangeListener(OnChangesListener listener) {
        mChangesListener = listener;
    }

    public void setDecorationChangeListener(OnDecorationChangeListener listener) {
        mDecorationChangeListener = listener;
    }

    /**
     * The selected text is handed to the listener, empty when nothing is selected.
     */
    public void getSelectedText(final SelectedTextListener listener) {
        if (listener == null) {
            return;
        }

        if (!isReady) {
            runOnMainThread(new Runnable() {
                @Override
                public void run() {
                    listener.onSelectedText("");
                }
            });
            return;
        }

        evaluateJavascript("RE.getSelectedText();", new ValueCallback<String>() {
            @Override
            public void onReceiveValue(String value) {
                String text = decodeJsString(value);
                listener.onSelectedText(text != null ? text : "");
            }
        });
    }

    // - - - Formatting

    public void setBold() {
        execCommand("bold", null);
    }

    public void setItalic() {
        execCommand("italic", null);
    }

    public void setUnderline() {
        execCommand("underline", null);
    }

    public void setStrikeThrough() {
        execCommand("strikeThrough", null);
    }

    /**
     * Turns the current paragraph into a heading, level 1 to 6.
     */
    public void setHeading(int level) {
        level = Math.max(1, Math.min(6, level));
        execCommand("formatBlock", "<h" + level + ">");
    }

    public void removeHeading() {
        execCommand("formatBlock", "<div>");
    }

    /**
     * Sets the size of the selected text, in CSS pixels.
     */
    public void setFontSize(int size) {
        exec("RE.setFontSize(" + size + ");");
    }

    public void setAlignLeft() {
        execCommand("justifyLeft", null);
    }

    public void setAlignCenter() {
        execCommand("justifyCenter", null);
    }

    public void setAlignRight() {
        execCommand("justifyRight", null);
    }

    public void setIndent() {
        execCommand("indent", null);
    }

    public void setOutdent() {
        execCommand("outdent", null);
    }

    public void setOrderedList() {
        execCommand("insertOrderedList", null);
    }

    public void setUnorderedList() {
        execCommand("insertUnorderedList", null);
    }

    public void removeFormat() {
        execCommand("removeFormat", null);
    }

    public void insertLine() {
        execCommand("insertHorizontalRule", null);
    }

    /**
     * Inserts a link at the caret; with an empty text the url is shown.
     */
    public void insertLink(String url, @Nullable String text) {
        execCommand("insertHTML", getLinkHtml(url, text));
    }

    public void insertTable(int lines, int columns) {
        execCommand("insertHTML", getTableHtml(lines, columns));
    }

    public void undo() {
        execCommand("undo", null);
    }

    // - - - Page

    private void execCommand(String command, @Nullable String value) {
        exec("RE.exec(" + quote(command) + (value != null ? ", " + quote(value) : "") + ");");
    }

    /**
     * Runs a script in the page, or keeps it until the page has loaded.
     */
    private void exec(final String script) {
        runOnMainThread(new Runnable() {
            @Override
            public void run() {
                if (isReady) {
                    evaluateJavascript(script, null);
                } else {
                    pendingScripts.add(script);
                }
            }
        });
    }

    private void loadEditorPage() {
        isReady = false;
        loadDataWithBaseURL(BASE_URL, getEditorPage(mHtml, mPlaceholder), "text/html", "UTF-8", null);
    }

    private void onPageReady() {
        isReady = true;
        List<String> scripts = new ArrayList<>(pendingScripts);
        pendingScripts.clear();
        for (String script : scripts) {
            evaluateJavascript(script, null);
        }
    }

    /**
     * The editor page. The content and placeholder are set by the script from JSON strings, so no
     * HTML in them can break the page.
     */
    static String getEditorPage(String html, String placeholder) {
        return "<!DOCTYPE html><html><head>"
                + "<meta charset=\"utf-8\">"
                + "<meta name=\"viewport\" content=\"width=device-width, initial-scale=1, user-scalable=no\">"
                + "<style>"
                + "html,body{margin:0;padding:0;min-height:100%;background:transparent;}"
                + "body{color:" + toCssColor(ETheme.tintColor) + ";font-family:sans-serif;font-size:16px;"
                + "word-wrap:break-word;}"
                + "#editor{min-height:100%;padding:12px;outline:0;box-sizing:border-box;}"
                + "#editor:empty:before{content:attr(placeholder);color:" + toCssColor(ETheme.placeholderColor) + ";}"
                + "img{max-width:100%;}"
                + "table{border-collapse:collapse;width:100%;}"
                + "td{border:1px solid " + toCssColor(ETheme.dividerColor) + ";padding:4px;min-width:20px;}"
                + "</style></head><body>"
                + "<div id=\"editor\" contenteditable=\"true\"></div>"
                + "<script>" + getEditorScript()
                + "RE.editor.innerHTML=" + quote(html) + ";"
                + "RE.setPlaceholder(" + quote(placeholder) + ");"
                + "</script></body></html>";
    }

    private static String getEditorScript() {
        return "var RE={};"
                + "RE.editor=document.getElementById('editor');"
                + "RE.bridge=window." + JS_INTERFACE_NAME + ";"
                + "RE.getHtml=function(){return RE.editor.innerHTML;};"
                + "RE.setHtml=function(html){RE.editor.innerHTML=html;RE.decorations();};"
                + "RE.setPlaceholder=function(text){RE.editor.setAttribute('placeholder',text);};"
                + "RE.getSelectedText=function(){return window.getSelection().toString();};"
                + "RE.changed=function(){if(RE.bridge){RE.bridge.onChange(RE.editor.innerHTML);}RE.decorations();};"
                + "RE.exec=function(command,value){RE.editor.focus();"
                + "document.execCommand(command,false,value===undefined?null:value);RE.changed();};"
                // execCommand knows sizes 1 to 7 only: size 7 marks the text, then the marks get
                // the size in pixels.
                + "RE.setFontSize=function(size){RE.editor.focus();"
                + "document.execCommand('styleWithCSS',false,false);"
                + "document.execCommand('fontSize',false,'7');"
                + "var fonts=RE.editor.querySelectorAll('font[size=\"7\"]');"
                + "for(var i=0;i<fonts.length;i++){fonts[i].removeAttribute('size');fonts[i].style.fontSize=size+'px';}"
                + "RE.changed();};"
                + "RE.decorations=function(){if(!RE.bridge){return;}var items=[];"
                + "var commands={'bold':'bold','italic':'italic','underline':'underline','strikeThrough':'strikeThrough',"
                + "'insertOrderedList':'orderedList','insertUnorderedList':'unorderedList'};"
                + "for(var c in commands){try{if(document.queryCommandState(c)){items.push(commands[c]);}}catch(e){}}"
                + "var block=document.queryCommandValue('formatBlock');"
                + "if(block){items.push(block.toLowerCase());}"
                + "RE.bridge.onDecorationChange(items.join(','));};"
                + "RE.editor.addEventListener('input',RE.changed);"
                + "RE.editor.addEventListener('keyup',RE.decorations);"
                + "RE.editor.addEventListener('click',RE.decorations);"
                + "document.addEventListener('selectionchange',RE.decorations);";
    }

    static String getLinkHtml(String url, @Nullable String text) {
        String shown = text == null || text.trim().isEmpty() ? url : text;
        return "<a href=\"" + escapeHtml(url) + "\">" + escapeHtml(shown) + "</a>";
    }

    /**
     * An empty table followed by an empty paragraph, so typing can go on below it.
     */
    static String getTableHtml(int lines, int columns) {
        StringBuilder html = new StringBuilder("<table><tbody>");
        for (int i = 0; i < lines; i++) {
            html.append("<tr>");
            for (int j = 0; j < columns; j++) {
                html.append("<td><br></td>");
            }
            html.append("</tr>");
        }
        html.append("</tbody></table><div><br></div>");
        return html.toString();
    }

    /**
     * A JavaScript string literal for the text; "</" is escaped too, so it can sit in a script
     * element.
     */
    static String quote(String text) {
        return JSONObject.quote(text != null ? text : "");
    }

    /**
     * evaluateJavascript hands results over as JSON: a string comes quoted, a missing value as
     * "null". Returns null when the value is not a string.
     */
    @Nullable
    static String decodeJsString(@Nullable String value) {
        if (value == null || value.equals("null") || value.equals("undefined")) {
            return null;
        }
        try {
            Object decoded = new JSONTokener(value).nextValue();
            return decoded instanceof String ? (String) decoded : null;
        } catch (JSONException e) {
            return null;
        }
    }

    private static String escapeHtml(@Nullable String text) {
        if (text == null) {
            return "";
        }
        return text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
    }

    private static String toCssColor(int color) {
        return String.format(Locale.US, "rgba(%d,%d,%d,%.3f)", Color.red(color), Color.green(color), Color.blue(color),
                Color.alpha(color) / 255f);
    }

    private void runOnMainThread(Runnable runnable) {
        if (Looper.myLooper() == Looper.getMainLooper()) {
            runnable.run();
        } else {
            mainHandler.post(runnable);
        }
    }

    private class EditorWebViewClient extends WebViewClient {
        @Override
        public void onPageFinished(WebView view, String url) {
            super.onPageFinished(view, url);
            onPageReady();
        }
    }

    /**
     * The page's callbacks. They arrive on a WebView thread and are passed on to the listeners on
     * the main thread.
     */
    public class EditorBridge {

        /**
         * The content changed; html is the new content.
         */
        @JavascriptInterface
        public void onChange(final String html) {
            final String newHtml = html != null ? html : "";
            runOnMainThread(new Runnable() {
                @Override
                public void run() {
                    mHtml = newHtml;
                    if (mChangesListener != null) {
                        mChangesListener.onChanges(newHtml);
                    }
                }
            });
        }

        /**
         * The formats at the caret changed; states lists the active ones, comma separated, such as
         * "bold,italic,h1".
         */
        @JavascriptInterface
        public void onDecorationChange(String states) {
            final Decoration decoration = new Decoration(states);
            runOnMainThread(new Runnable() {
                @Override
                public void run() {
                    if (mDecorationChangeListener != null) {
                        mDecorationChangeListener.onDecorationChange(decoration);
                    }
                }
            });
        }
    }

    /**
     * The formats at the caret. formatsMap holds every known format, true for the active ones:
     * bold, italic, underline, strikeThrough, orderedList, unorderedList and the headings h1 to h6.
     */
    public static class Decoration {

        private static final String[] FORMATS = {
                RichEditorToolbar.FORMAT_BOLD,
                RichEditorToolbar.FORMAT_ITALIC,
                RichEditorToolbar.FORMAT_UNDERLINE,
                RichEditorToolbar.FORMAT_STRIKETHROUGH,
                RichEditorToolbar.FORMAT_ORDERED_LIST,
                RichEditorToolbar.FORMAT_UNORDERED_LIST
        };

        public final Map<String, Boolean> formatsMap = new HashMap<>();

        public Decoration(@Nullable String states) {
            for (String format : FORMATS) {
                formatsMap.put(format, false);
            }
            for (int level = 1; level <= 6; level++) {
                formatsMap.put(RichEditorToolbar.FORMAT_H + level, false);
            }

            if (states != null) {
                for (String state : states.split(",")) {
                    String name = state.trim();
                    if (!name.isEmpty()) {
                        formatsMap.put(name, true);
                    }
                }
            }
        }
    }

    public interface OnChangesListener {
        void onChanges(String newText);
    }

    public interface OnHtmlListener {
        void onHtml(String html);
    }

    public interface OnDecorationChangeListener {
        void onDecorationChange(Decoration decoration);
    }

    public interface SelectedTextListener {
        void onSelectedText(String selectedText);
    }
}
