/*
 * Looks up string resources through Sydalio, by resource name or id. When arguments are given, it
 * fills numbered placeholders such as "%1$@" itself instead of using Java format specifiers. It
 * also checks emails, phone numbers and web links against Android's Patterns, turns HTML into
 * plain text or Spanned, and builds colored, underlined and concatenated spans. All methods are
 * static and keep no state; resource lookups go through the App singleton's Resources.
 */
package io.edo.utils;

import android.content.Context;
import android.os.Build;
import android.text.Html;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.SpannedString;
import android.text.TextUtils;
import android.text.style.ForegroundColorSpan;
import android.text.style.UnderlineSpan;
import android.util.Patterns;

import androidx.annotation.ColorInt;

import com.sydalio.android.Sydalio;

import io.edo.edomobile.App;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Static text helpers: Sydalio-backed string lookup, link and address checks, HTML to text, and
 * span building.
 */
public class Strings extends StringUtils{

    public static final boolean USE_IOS_PLACEHOLDERS = true;
    /**
     * The "_" is replaced by the 1-based argument position, so the first argument fills "%1$@" and
     * the second fills "%2$@".
     */
    public final static String IOS_PLACEHOLDER = "%_$@";

    /**
     * Resolves a resource name such as "ok" to its id at runtime. If no string resource has that
     * name, getIdentifier yields 0 and the name itself is returned, so get("ok") with no such
     * resource gives "ok".
     */
    public static String get(String resourceName)
    {
        Context context = App.getInstance();
        int stringId = context.getResources().getIdentifier(resourceName, "string", context.getPackageName());
        if (stringId > 0)
        {
            return Strings.get(stringId);
        }
        else
        {
            return resourceName;
        }
    }

    public static String get(int stringResId) {
        return Sydalio.getStringNoDefaultValue(App.getInstance().getResources(), stringResId);
    }

    public static String get(int stringResId, Object... args) {
        // The flag is a constant true, so the Sydalio formatting branch below runs only when args
        // is null or empty.
        if (Strings.USE_IOS_PLACEHOLDERS && args != null && args.length > 0 )
        {
            String result = Sydalio.getStringNoDefaultValue(App.getInstance().getResources(), stringResId);

            for (int i = 0; i < args.length; i++)
            {
                String placeHolder = IOS_PLACEHOLDER.replace("_", "" + (i + 1));
                Object obj = args[i];

                // An Integer argument is treated as a string resource id and replaced by that
                // resource's text, not by its digits. A number meant to be shown must be passed as
                // a String or another type.
                if (obj instanceof Integer)
                {
                    result = result.replace(placeHolder, get((int)obj));
                }
                else
                {
                    // Concatenation turns a null argument into the text "null".
                    result = result.replace(placeHolder, "" + obj);
                }
            }

            return result;
        }
        else
        {
            return Sydalio.getStringNoDefaultValue(App.getInstance().getResources(), stringResId, args);
        }
    }

    /**
     * Form-encodes the text, so a space becomes "+" and "/" becomes "%2F". Null is returned only
     * if the UTF-8 charset is unavailable.
     */
    public static String encodeURL(String stringURLToEncode) {
        try {
            return URLEncoder.encode(stringURLToEncode, "utf-8");
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }
        return null;
    }



    public static boolean isValidEmailAddress(CharSequence email) {
        // Only non-empty input reaches the pattern; everything else is reported as invalid.
        if(isNotEmpty(email))
            return Patterns.EMAIL_ADDRESS.matcher(email).matches();
        return false;
    }

    public static boolean isValidPhoneNumber(String number) {
        return Patterns.PHONE.matcher(number).matches();
    }

    public static String validateWebLink(String url) {
        if (Strings.isWebUrl(url))
            return url;
        url = "http://" + url;
        if (Strings.isWebUrl(url))
            return url;
        return null;
    }

    /**
     * Requires an explicit http or https scheme, even though Patterns.WEB_URL alone would also
     * accept bare domains.
     */
    public static boolean isWebUrl(String url) {
        if(isNotEmpty(url)&&(url.startsWith("http://")||url.startsWith("https://")))
            return Patterns.WEB_URL.matcher(url).matches();
        return false;
    }

    public static ArrayList<String> extractWebUrls(String text) {
        ArrayList<String> links = new ArrayList<>();
        String regex = "\\(?\\b(https?://|www[.]|ftp://)[-A-Za-z0-9+&@#/%?=~_()|!:,.;]*[-A-Za-z0-9+&@#/%=~_()|]";
        Pattern p = Pattern.compile(regex);
        Matcher m = p.matcher(text);
        while (m.find())
        {
            String urlStr = m.group();
            if (urlStr.startsWith("(") && urlStr.endsWith(")"))
            {
                urlStr = urlStr.substring(1, urlStr.length() - 1);
            }
            links.add(urlStr);
        }
        return links;
    }

    public static String html2String(String html) {
        if(html==null) return null;
        Spanned spanned;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            // FROM_HTML_MODE_LEGACY is the behaviour that was used for versions below android N
            spanned = Html.fromHtml(html, Html.FROM_HTML_MODE_LEGACY);
        } else spanned = Html.fromHtml(html);
        // Trimming removes the leading and trailing whitespace and newlines that block tags such
        // as <p> produce.
        return spanned.toString().trim();
    }

    public static Spanned string2Spanned(String html) {
        if(html==null) return null;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            // FROM_HTML_MODE_LEGACY is the behaviour that was used for versions below android N
            return Html.fromHtml(html, Html.FROM_HTML_MODE_LEGACY);
        } else return Html.fromHtml(html);
    }

    public static String capitalizingFirstLetter(String str) {
        try {
            // An empty string makes substring(0, 1) throw, and null throws too; the catch then
            // returns the input unchanged.
            str = str.substring(0, 1).toUpperCase() + str.substring(1);
        } catch (Exception e) {
        }
        return str;
    }

    public static String addLine(String resultString, String line) {
        // A newline is inserted only when both parts are non-empty, so addLine("a", "b") gives
        // "a\nb" and addLine("", "b") gives "b".
        return ((isNotEmpty(resultString) && isNotEmpty(line)) ? (resultString + "\n") : resultString) + line;
    }

    public static SpannableString underline(String text, @ColorInt int color) {
        SpannableString content = new SpannableString(text);
        content.setSpan(new UnderlineSpan(), 0, text.length(), 0);
        content.setSpan(new ForegroundColorSpan(color), 0, text.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        return content;
    }

    public static SpannableString colorSubString(String text, String subtext, @ColorInt int color) {
        SpannableString subtextSpannable = new SpannableString(text);
        // The span runs from the first occurrence of subtext to the end of its last one, so for "a
        // b a" and "a" all five characters are colored. If subtext does not occur, the start is -1
        // and setSpan throws.
        subtextSpannable.setSpan(new ForegroundColorSpan(color), text.indexOf(subtext), text.lastIndexOf(subtext) + subtext.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        return subtextSpannable;
    }


    public static SpannedString concat(SpannableString part1, SpannableString part2) {
         // TextUtils.concat returns a SpannedString whenever any part is Spanned; each overload
         // wraps plain Strings in a SpannableString, so the cast holds.
         return (SpannedString) TextUtils.concat(part1, part2);
    }

    public static SpannedString concat(SpannableString part1, String part2) {
        return (SpannedString) TextUtils.concat(part1, new SpannableString(part2));
    }

    public static SpannedString concat(String part1, SpannableString part2) {
        return (SpannedString) TextUtils.concat(new SpannableString(part1), part2);
    }

    public static Map jsonToMap(String json)
    {
        return JsonParser.getInstance().deserialize(json);
    }
}
