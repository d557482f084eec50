/*
 * Supplies the Drawables that the agenda screens use as icons, from two sources. The ...Thin
 * methods choose between two bitmap resources, a plain one and a "_w" variant. They ask
 * Colors.isLight about the given color and pass the chosen id to Images.getDrawable. The other
 * methods come in pairs: a no-argument form forwards null for color and size to the two-argument
 * form. That form passes a FontAwesome or Typicons glyph, with the color and size, to
 * Icons.getIcon. The class keeps no state, so its methods can be called in any order.
 */
package io.edo.agenda.ui.utils;

import android.graphics.drawable.Drawable;

import com.joanzapata.iconify.fonts.FontAwesomeIcons;
import com.joanzapata.iconify.fonts.TypiconsIcons;

import io.edo.agenda.R;
import io.edo.ui.utils.Icons;
import io.edo.utils.Colors;
import io.edo.utils.Images;

/**
 * Holds only static factory methods and no fields.
 */
public class AgendaIcons {

    /**
     * Picks the "_w" resource when Colors.isLight judges the color light, and the plain one
     * otherwise. For example, a color judged light yields ic_menu_projects_w and any other color
     * yields ic_menu_projects. Every ...Thin method below repeats this two-way rule, so a new one
     * needs both resource variants to exist.
     */
    public static Drawable projectThin(Integer color, Integer size) {
        if (Colors.isLight(color))
            return Images.getDrawable(R.mipmap.ic_menu_projects_w);
        else return Images.getDrawable(R.mipmap.ic_menu_projects);
    }

    /**
     * Applies the same light-or-plain choice as projectThin to the task-list pair of resources.
     */
    public static Drawable taskListThin(Integer color, Integer size) {
        if (Colors.isLight(color))
            return Images.getDrawable(R.mipmap.ic_menu_tasklist_w);
        else return Images.getDrawable(R.mipmap.ic_menu_tasklist);
    }

    /**
     * Applies the same light-or-plain choice to the note pair of resources.
     */
    public static Drawable noteThin(Integer color, Integer size) {
        if (Colors.isLight(color))
            return Images.getDrawable(R.mipmap.ic_menu_note_w);
        else return Images.getDrawable(R.mipmap.ic_menu_note);
    }

    /**
     * Applies the same light-or-plain choice to the event pair of resources.
     */
    public static Drawable eventThin(Integer color, Integer size) {
        if (Colors.isLight(color))
            return Images.getDrawable(R.mipmap.ic_menu_event_w);
        else return Images.getDrawable(R.mipmap.ic_menu_event);
    }

    /**
     * Applies the same light-or-plain choice to the pdf pair of resources.
     */
    public static Drawable pdfThin(Integer color, Integer size) {
        if (Colors.isLight(color))
            return Images.getDrawable(R.mipmap.ic_menu_pdf_w);
        else return Images.getDrawable(R.mipmap.ic_menu_pdf);
    }

    /**
     * Applies the same light-or-plain choice to the gallery pair of resources.
     */
    public static Drawable galleryThin(Integer color, Integer size) {
        if (Colors.isLight(color))
            return Images.getDrawable(R.mipmap.ic_menu_gallery_w);
        else return Images.getDrawable(R.mipmap.ic_menu_gallery);
    }

    /**
     * Applies the same light-or-plain choice to the scan pair of resources.
     */
    public static Drawable scanThin(Integer color, Integer size) {
        if (Colors.isLight(color))
            return Images.getDrawable(R.mipmap.ic_menu_scan_w);
        else return Images.getDrawable(R.mipmap.ic_menu_scan);
    }

    /**
     * Applies the same light-or-plain choice to the link pair of resources.
     */
    public static Drawable linkThin(Integer color, Integer size) {
        if (Colors.isLight(color))
            return Images.getDrawable(R.mipmap.ic_menu_link_w);
        else return Images.getDrawable(R.mipmap.ic_menu_link);
    }

    /**
     * Forwards null for both color and size. How those nulls are resolved is left to
     * Icons.getIcon, and every no-argument overload here relies on the same default.
     */
    public static final Drawable search() {
        return search(null, null);
    }

    /**
     * Takes its glyph from the FontAwesome set and passes color and size through unchanged, as the
     * other two-argument overloads do.
     */
    public static final Drawable search(Integer color, Integer size) {
        return Icons.getIcon(FontAwesomeIcons.fa_search, color, size);
    }

    /**
     * The three calendar-view icons come from Typicons rather than FontAwesome; the monthly view
     * uses the small grid glyph.
     */
    public static final Drawable monthlyView() {
        return monthlyView(null, null);
    }

    public static final Drawable monthlyView(Integer color, Integer size) {
        return Icons.getIcon(TypiconsIcons.typcn_th_small, color, size);
    }

    public static final Drawable weeklyView() {
        return weeklyView(null, null);
    }

    /**
     * The weekly view uses the large grid glyph, which keeps it distinct from the monthly view's
     * small grid.
     */
    public static final Drawable weeklyView(Integer color, Integer size) {
        return Icons.getIcon(TypiconsIcons.typcn_th_large, color, size);
    }

    public static final Drawable journalView() {
        return journalView(null, null);
    }

    /**
     * The journal view uses the Typicons menu glyph.
     */
    public static final Drawable journalView(Integer color, Integer size) {
        return Icons.getIcon(TypiconsIcons.typcn_th_menu, color, size);
    }

    public static final Drawable premium() {
        return premium(null, null);
    }

    /**
     * Premium is shown with the rocket glyph.
     */
    public static final Drawable premium(Integer color, Integer size) {
        return Icons.getIcon(FontAwesomeIcons.fa_rocket, color, size);
    }

    public static final Drawable calendar() {
        return calendar(null, null);
    }

    public static final Drawable calendar(Integer color, Integer size) {
        return Icons.getIcon(FontAwesomeIcons.fa_calendar, color, size);
    }

    public static final Drawable time() {
        return time(null, null);
    }

    public static final Drawable time(Integer color, Integer size) {
        return Icons.getIcon(FontAwesomeIcons.fa_clock_o, color, size);
    }

    public static final Drawable endTime() {
        return endTime(null, null);
    }

    /**
     * End time uses the hourglass-end glyph, so it looks different from the clock glyph used by
     * time.
     */
    public static final Drawable endTime(Integer color, Integer size) {
        return Icons.getIcon(FontAwesomeIcons.fa_hourglass_end, color, size);
    }

    public static final Drawable flag() {
        return flag(null, null);
    }

    public static final Drawable flag(Integer color, Integer size) {
        return Icons.getIcon(FontAwesomeIcons.fa_flag_o, color, size);
    }

    public static final Drawable calendarCheck() {
        return calendarCheck(null, null);
    }

    public static final Drawable calendarCheck(Integer color, Integer size) {
        return Icons.getIcon(FontAwesomeIcons.fa_calendar_check_o, color, size);
    }

    public static final Drawable paper() {
        return paper(null, null);
    }

    public static final Drawable paper(Integer color, Integer size) {
        return Icons.getIcon(FontAwesomeIcons.fa_book, color, size);
    }

    public static final Drawable heartEmpty() {
        return heartEmpty(null, null);
    }

    /**
     * Uses the outlined heart glyph (the "_o" variant), not the filled one.
     */
    public static final Drawable heartEmpty(Integer color, Integer size) {
        return Icons.getIcon(FontAwesomeIcons.fa_heart_o, color, size);
    }

    public static final Drawable megaphone() {
        return megaphone(null, null);
    }

    public static final Drawable megaphone(Integer color, Integer size) {
        return Icons.getIcon(FontAwesomeIcons.fa_bullhorn, color, size);
    }

    public static final Drawable info() {
        return info(null, null);
    }

    public static final Drawable info(Integer color, Integer size) {
        return Icons.getIcon(FontAwesomeIcons.fa_info, color, size);
    }

    public static final Drawable language() {
        return language(null, null);
    }

    public static final Drawable language(Integer color, Integer size) {
        return Icons.getIcon(FontAwesomeIcons.fa_language, color, size);
    }

    public static final Drawable bellEmpty() {
        return bellEmpty(null, null);
    }

    /**
     * Uses the outlined bell glyph; bell below returns the filled glyph, so the two can show an on
     * and off state.
     */
    public static final Drawable bellEmpty(Integer color, Integer size) {
        return Icons.getIcon(FontAwesomeIcons.fa_bell_o, color, size);
    }

    public static final Drawable bell() {
        return bell(null, null);
    }

    public static final Drawable bell(Integer color, Integer size) {
        return Icons.getIcon(FontAwesomeIcons.fa_bell, color, size);
    }

    public static final Drawable calendarPlus() {
        return calendarPlus(null, null);
    }

    public static final Drawable calendarPlus(Integer color, Integer size) {
        return Icons.getIcon(FontAwesomeIcons.fa_calendar_plus_o, color, size);
    }

    public static final Drawable unsubscribe() {
        return unsubscribe(null, null);
    }

    /**
     * Unsubscribe is drawn with the eye-slash glyph.
     */
    public static final Drawable unsubscribe(Integer color, Integer size) {
        return Icons.getIcon(FontAwesomeIcons.fa_eye_slash, color, size);
    }

    public static final Drawable logout() {
        return logout(null, null);
    }

    public static final Drawable logout(Integer color, Integer size) {
        return Icons.getIcon(FontAwesomeIcons.fa_sign_out, color, size);
    }

    public static final Drawable text() {
        return text(null, null);
    }

    public static final Drawable text(Integer color, Integer size) {
        return Icons.getIcon(FontAwesomeIcons.fa_align_left, color, size);
    }

    public static final Drawable contacts() {
        return contacts(null, null);
    }

    public static final Drawable contacts(Integer color, Integer size) {
        return Icons.getIcon(FontAwesomeIcons.fa_users, color, size);
    }

    public static final Drawable contact() {
        return contact(null, null);
    }

    public static final Drawable contact(Integer color, Integer size) {
        return Icons.getIcon(FontAwesomeIcons.fa_user, color, size);
    }

    public static final Drawable recurrence() {
        return recurrence(null, null);
    }

    /**
     * Recurrence is drawn with the undo glyph.
     */
    public static final Drawable recurrence(Integer color, Integer size) {
        return Icons.getIcon(FontAwesomeIcons.fa_undo, color, size);
    }

    public static final Drawable priority() {
        return priority(null, null);
    }

    /**
     * Priority is drawn with the warning glyph.
     */
    public static final Drawable priority(Integer color, Integer size) {
        return Icons.getIcon(FontAwesomeIcons.fa_warning, color, size);
    }

    public static final Drawable location() {
        return location(null, null);
    }

    public static final Drawable location(Integer color, Integer size) {
        return Icons.getIcon(FontAwesomeIcons.fa_map_marker, color, size);
    }

    public static final Drawable pinnedFilled() {
        return pinnedFilled(null, null);
    }

    /**
     * The pinned states share the star glyph: this method returns the filled star, and pinnedEmpty
     * returns the outlined one.
     */
    public static final Drawable pinnedFilled(Integer color, Integer size) {
        return Icons.getIcon(FontAwesomeIcons.fa_star, color, size);
    }

    public static final Drawable pinnedEmpty() {
        return pinnedEmpty(null, null);
    }

    /**
     * Returns the outlined star; changing only one of the two pinned glyphs would break the visual
     * pairing between them.
     */
    public static final Drawable pinnedEmpty(Integer color, Integer size) {
        return Icons.getIcon(FontAwesomeIcons.fa_star_o, color, size);
    }

}
