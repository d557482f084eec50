/*
 * Turns an integer count into a Sydalio.PluralRule category (Zero, One, Two, Few, Many or Other)
 * for a language tag, using each language's tests on n itself, n % 10 and n % 100. pluralRule
 * reads the tag from the static LocaleState.language each time it is called, so a change to that
 * field affects every later call; pluralRuleForLanguage takes the tag as an argument instead. Both
 * run the same ordered chain of startsWith tests, stop at the first prefix that matches, and fall
 * back to ruleDefaultOneOrOther when none matches. The private per-language helpers hold the same
 * arithmetic as standalone methods.
 */
package com.sydalio.android;

/**
 * Maps a count to its plural category for the supported languages.
 */
public final class PluralRules {

    /**
     * Exact counts 0, 1 and 2 get their own categories; every other count is sorted by its last
     * two digits, so 5 and 105 both give Few.
     */
    private static Sydalio.PluralRule ruleArabic(int n) {
        switch (n) {
            case 0 : return Sydalio.PluralRule.Zero;
            case 1 : return Sydalio.PluralRule.One;
            case 2 : return Sydalio.PluralRule.Two;
            default:
                // Only the default branch reaches this test, so a remainder of 2 gives Other here
                // (102 → Other) even though the exact count 2 gave Two; 103 has remainder 3 and
                // gives Few.
                if ((n % 100 >= 3) && (n % 100 <= 10)) {
                    return Sydalio.PluralRule.Few;
                } else if (n % 100 >= 11) {
                    return Sydalio.PluralRule.Many;
                } else{
                    return Sydalio.PluralRule.Other;
                }
        }
    }

    /**
     * Ignores the count and always returns Other, so the method takes no parameter.
     */
    private static Sydalio.PluralRule ruleOtherOnlyA() {
        return Sydalio.PluralRule.Other;
    }

    private static Sydalio.PluralRule ruleOtherOnlyB() {
        return Sydalio.PluralRule.Other;
    }

    /**
     * Only the exact value 1 gives One; 0, 21 and negative counts all give Other.
     */
    private static Sydalio.PluralRule ruleOneOrOther(int n) {
        if (n == 1) {
            return Sydalio.PluralRule.One;
        }else {
            return Sydalio.PluralRule.Other;
        }
    }

    /**
     * One needs a last digit of 1 that is not part of 11, so 1, 21 and 101 give One and 11 and 111
     * do not. Anything that is neither One nor Few ends as Many, including 0, 5 and 11.
     */
    private static Sydalio.PluralRule ruleCroatian(int n) {
        if ((n % 10 == 1) && (n % 100 != 11)) {
            return Sydalio.PluralRule.One;
        }else if (((n % 10 >= 2) && (n % 10 <= 4)) && !((n % 100 >= 12) && (n % 100 <= 14))) {
            return Sydalio.PluralRule.Few;
        }else{
            return Sydalio.PluralRule.Many;
        }
    }

    /**
     * Matches exact values only, so 22 or 102 give Other, not Few; 0 and negative counts also give
     * Other.
     */
    private static Sydalio.PluralRule ruleCzech(int n) {
        switch (n) {
            case 1 : return Sydalio.PluralRule.One;
            case 2: case 3: case 4 : return Sydalio.PluralRule.Few;
            default: return Sydalio.PluralRule.Other;
        }
    }

    /**
     * Both dispatchers call this for English tags and for any tag that no prefix matches, so
     * changing it changes the result for every unrecognised language as well.
     */
    private static Sydalio.PluralRule ruleDefaultOneOrOther(int n) {
        if (n == 1) {
            return Sydalio.PluralRule.One;
        }else {
            return Sydalio.PluralRule.Other;
        }
    }

    /**
     * Unlike the one-or-other rules, 0 is grouped with 1 here: 0 and 1 give One, and 2 or more
     * give Other.
     */
    private static Sydalio.PluralRule ruleFrench(int n) {
        switch (n) {
            case 0: case 1 : return Sydalio.PluralRule.One;
            default: return Sydalio.PluralRule.Other;
        }
    }

    private static Sydalio.PluralRule ruleGerman(int n) {
        if (n == 1) {
            return Sydalio.PluralRule.One;
        }else {
            return Sydalio.PluralRule.Other;
        }
    }

    private static Sydalio.PluralRule ruleFinnish(int n) {
        if (n == 1) {
            return Sydalio.PluralRule.One;
        }else {
            return Sydalio.PluralRule.Other;
        }
    }

    private static Sydalio.PluralRule ruleGreek(int n) {
        if (n == 1) {
            return Sydalio.PluralRule.One;
        }else {
            return Sydalio.PluralRule.Other;
        }
    }

    private static Sydalio.PluralRule ruleHungarian(int n) {
        if (n == 1) {
            return Sydalio.PluralRule.One;
        }else {
            return Sydalio.PluralRule.Other;
        }
    }

    private static Sydalio.PluralRule ruleItalian(int n) {
        if (n == 1) {
            return Sydalio.PluralRule.One;
        }else {
            return Sydalio.PluralRule.Other;
        }
    }

    /**
     * Counts 1 and 2 are matched exactly, 3 to 10 are pinned to Other, and larger counts are
     * tested for being a multiple of ten.
     */
    private static Sydalio.PluralRule ruleHebrew(int n) {
        switch (n) {
            case 1 : return Sydalio.PluralRule.One;
            case 2 : return Sydalio.PluralRule.Two;
            // These cases must stay ahead of the default branch. Without them 10 would fall
            // through to the multiple-of-ten test and give Many.
            case 3: case 4: case 5: case 6: case 7: case 8: case 9: case 10 : return Sydalio.PluralRule.Other;
            default:
                // 0 is not among the listed cases, so it reaches this test and gives Many (0 % 10
                // is 0), as do 20 and 100; 11 and 21 give Other.
                if (n % 10 == 0) {
                    return Sydalio.PluralRule.Many;
                } else{
                    return Sydalio.PluralRule.Other;
                }
        }
    }

    private static Sydalio.PluralRule ruleNorwegian(int n) {
        if (n == 1) {
            return Sydalio.PluralRule.One;
        }else {
            return Sydalio.PluralRule.Other;
        }
    }

    /**
     * Returns Other for every count, so no count is passed in.
     */
    private static Sydalio.PluralRule ruleChinese() {
        return Sydalio.PluralRule.Other;
    }

    private static Sydalio.PluralRule ruleDanish(int n) {
        if (n == 1) {
            return Sydalio.PluralRule.One;
        }else {
            return Sydalio.PluralRule.Other;
        }
    }

    private static Sydalio.PluralRule ruleMalay() {
        return Sydalio.PluralRule.Other;
    }

    private static Sydalio.PluralRule ruleTurkish() {
        return Sydalio.PluralRule.Other;
    }

    /**
     * Zero is reserved for the exact value 0. Apart from that, a count is One when its last digit
     * is 1 and it does not end in 11, and Many otherwise.
     */
    private static Sydalio.PluralRule ruleLatvian(int n) {
        if (n == 0) {
            return Sydalio.PluralRule.Zero;
        }else if (n == 1) {
            return Sydalio.PluralRule.One;
        }else if (((n % 10 == 1) && (n % 100 != 11))) {
            return Sydalio.PluralRule.One;
        }else{
            return Sydalio.PluralRule.Many;
        }
    }

    private static Sydalio.PluralRule ruleVietnamese() {
        return Sydalio.PluralRule.Other;
    }

    private static Sydalio.PluralRule ruleSwedish(int n) {
        if (n == 1) {
            return Sydalio.PluralRule.One;
        }else {
            return Sydalio.PluralRule.Other;
        }
    }

    private static Sydalio.PluralRule ruleSpanish(int n) {
        if (n == 1) {
            return Sydalio.PluralRule.One;
        }else {
            return Sydalio.PluralRule.Other;
        }
    }

    /**
     * Only the exact value 1 gives One, so 21 gives Many here, while ruleCroatian returns One for
     * it. The Few test is the same as in ruleCroatian: 22 gives Few and 12 gives Many.
     */
    private static Sydalio.PluralRule rulePolish(int n) {
        if (n == 1) {
            return Sydalio.PluralRule.One;
        }else if (((n % 10 >= 2) && (n % 10 <= 4)) && !((n % 100 >= 12) && (n % 100 <= 14))) {
            return Sydalio.PluralRule.Few;
        }else{
            return Sydalio.PluralRule.Many;
        }
    }

    private static Sydalio.PluralRule ruleDutch(int n) {
        if (n == 1) {
            return Sydalio.PluralRule.One;
        }else {
            return Sydalio.PluralRule.Other;
        }
    }

    /**
     * The exact value 0 joins the Few group. Otherwise Few needs a remainder mod 100 from 2 to 19,
     * so 2, 19 and 119 give Few, while 20 and 101 (remainder 1) give Other.
     */
    private static Sydalio.PluralRule ruleRomanian(int n) {
        if (n == 1) {
            return Sydalio.PluralRule.One;
        }else if ((n == 0) || ((n % 100 > 1) && (n % 100 <= 19))) {
            return Sydalio.PluralRule.Few;
        }else{
            return Sydalio.PluralRule.Other;
        }
    }

    /**
     * The outer test sends remainders 11 to 14 straight to Many, so 11 and 111 never reach the
     * last-digit checks. Other counts go by last digit: 21 gives One, 22 gives Few, and 0, 5 and
     * 25 give Many. A negative count such as -21 has n % 10 of -1 and gives Many.
     */
    private static Sydalio.PluralRule ruleRussian(int n) {
        if (!((n % 100 >= 11) && (n % 100 <= 14))) {
            if (n % 10 == 1) {
                return Sydalio.PluralRule.One;
            }else if ((n % 10 >= 2) && (n % 10 <= 4)) {
                return Sydalio.PluralRule.Few;
            }else{
                return Sydalio.PluralRule.Many;
            }
        }else{
            return Sydalio.PluralRule.Many;
        }
    }

    /**
     * Same exact-value mapping as ruleCzech: 1 gives One, 2 to 4 give Few, everything else gives
     * Other.
     */
    private static Sydalio.PluralRule ruleSlovak(int n) {
        switch (n) {
            case 1 : return Sydalio.PluralRule.One;
            case 2: case 3: case 4 : return Sydalio.PluralRule.Few;
            default: return Sydalio.PluralRule.Other;
        }
    }

    private static Sydalio.PluralRule ruleNorwegianNynorsk(int n) {
        if (n == 1) {
            return Sydalio.PluralRule.One;
        }else {
            return Sydalio.PluralRule.Other;
        }
    }

    private static Sydalio.PluralRule ruleBulgarian(int n) {
        if (n == 1) {
            return Sydalio.PluralRule.One;
        }else {
            return Sydalio.PluralRule.Other;
        }
    }

    private static Sydalio.PluralRule ruleJapanese() {
        return Sydalio.PluralRule.Other;
    }

    private static Sydalio.PluralRule ruleKorean() {
        return Sydalio.PluralRule.Other;
    }

    /**
     * Same logic as ruleRussian: teens 11 to 14 (mod 100) give Many, and other counts go by last
     * digit 1, 2 to 4, or anything else.
     */
    private static Sydalio.PluralRule ruleUkrainian(int n) {
        if (!((n % 100 >= 11) && (n % 100 <= 14))) {
            if (n % 10 == 1) {
                return Sydalio.PluralRule.One;
            }else if ((n % 10 >= 2) && (n % 10 <= 4)) {
                return Sydalio.PluralRule.Few;
            }else{
                return Sydalio.PluralRule.Many;
            }
        }else{
            return Sydalio.PluralRule.Many;
        }
    }

    private static Sydalio.PluralRule ruleThai() {
        return Sydalio.PluralRule.Other;
    }


    /**
     * type must be non-null because startsWith is called on it. Matching is a case-sensitive
     * prefix test taken in this order, and the first match returns. A regional tag such as "pt-BR"
     * therefore uses the "pt" branch, while "EN" or "Ar" match nothing and reach the default at
     * the end.
     */
    private static Sydalio.PluralRule pluralRuleForLanguage(int n, String type) {
        // The same arithmetic as ruleArabic, written inline: 0, 1 and 2 are exact, then remainders
        // 3 to 10 give Few, 11 to 99 give Many, and the rest give Other.
        if      ( type.startsWith("ar"))
        {
            switch (n)
            {
                case 0 : return Sydalio.PluralRule.Zero;
                case 1 : return Sydalio.PluralRule.One;
                case 2 : return Sydalio.PluralRule.Two;
                default:
                    if ((n % 100 >= 3) && (n % 100 <= 10))
                    {
                        return Sydalio.PluralRule.Few;
                    } else if (n % 100 >= 11)
                    {
                        return Sydalio.PluralRule.Many;
                    } else{
                        return Sydalio.PluralRule.Other;
                    }
            }
        }
        else if ( type.startsWith("ca"))
        {
            if (n==1)
            {
                return Sydalio.PluralRule.One;
            }else{
                return Sydalio.PluralRule.Other;
            }
        }
        else if ( type.startsWith("zh-Hans"))
        {
            // Only the full script subtags match these two branches. A bare "zh" or "zh-CN"
            // matches neither, because no other prefix covers it, and gets the default One/Other
            // result, so a count of 1 gives One.
            return Sydalio.PluralRule.Other;
        }
        else if ( type.startsWith("zh-Hant"))
        {
            return Sydalio.PluralRule.Other;
        }
        else if ( type.startsWith("cr") || type.startsWith("hr"))
        {
            // Either prefix selects the rule in ruleCroatian. The final return without an else
            // catches every count that is not One or Few, for example 0, 5, 11 or 12.
            if ((n%10) == 1  &&  (n%100) != 11)
            {
                return Sydalio.PluralRule.One;
            }
            else if (((n%10) >= 2  &&  (n%10) <= 4) &&  !(((n%100) >= 12) && ((n%100) <= 14)))
            {
                return Sydalio.PluralRule.Few;
            }
            return Sydalio.PluralRule.Many;
        }
        else if ( type.startsWith("cs"))
        {
            switch (n)
            {
                case 1 : return Sydalio.PluralRule.One;
                case 2: case 3: case 4 : return Sydalio.PluralRule.Few;
                default: return Sydalio.PluralRule.Other;
            }
        }

        else if ( type.startsWith("da"))
        {
            if (n==1)
            {
                return Sydalio.PluralRule.One;
            }else{
                return Sydalio.PluralRule.Other;
            }
        }
        else if ( type.startsWith("nl"))
        {
            if (n==1)
            {
                return Sydalio.PluralRule.One;
            }else{
                return Sydalio.PluralRule.Other;
            }
        }
        else if ( type.startsWith("en"))
        {
            // English goes through the same helper that serves as the fallback at the end of the
            // chain.
            return ruleDefaultOneOrOther(n);
        }
        else if ( type.startsWith("fr"))
        {
            // 0 and 1 both map to One, as in ruleFrench.
            switch (n)
            {
                case 0: case 1 : return Sydalio.PluralRule.One;
                default: return Sydalio.PluralRule.Other;
            }
        }
        else if ( type.startsWith("de"))
        {
            if (n==1)
            {
                return Sydalio.PluralRule.One;
            }else{
                return Sydalio.PluralRule.Other;
            }
        }
        else if ( type.startsWith("fi"))
        {
            if (n==1)
            {
                return Sydalio.PluralRule.One;
            }else{
                return Sydalio.PluralRule.Other;
            }
        }
        else if ( type.startsWith("el"))
        {
            if (n==1)
            {
                return Sydalio.PluralRule.One;
            }else{
                return Sydalio.PluralRule.Other;
            }
        }
        else if ( type.startsWith("he"))
        {
            // Because 3 to 10 are listed explicitly, the multiple-of-ten test applies only to 0
            // and to counts above 10, so 10 gives Other and 20 gives Many.
            switch (n){
                case 1 : return Sydalio.PluralRule.One;
                case 2 : return Sydalio.PluralRule.Two;
                case 3: case 4: case 5: case 6: case 7: case 8: case 9: case 10 : return Sydalio.PluralRule.Other;
                default:
                    if (n % 10 == 0) {
                        return Sydalio.PluralRule.Many;
                    } else{
                        return Sydalio.PluralRule.Other;
                    }
            }

        }
        else if ( type.startsWith("hu"))
        {
            if (n==1)
            {
                return Sydalio.PluralRule.One;
            }else{
                return Sydalio.PluralRule.Other;
            }
        }
        else if ( type.startsWith("id"))
        {
            return Sydalio.PluralRule.Other;
        }
        else if ( type.startsWith("it"))
        {
            if (n==1)
            {
                return Sydalio.PluralRule.One;
            }else{
                return Sydalio.PluralRule.Other;
            }
        }
        else if ( type.startsWith("ja"))
        {
            return Sydalio.PluralRule.Other;
        }
        else if ( type.startsWith("ko"))
        {
            return Sydalio.PluralRule.Other;
        }
        else if ( type.startsWith("lv"))
        {
            // Zero for exactly 0, then One for counts ending in 1 but not in 11 (1, 21, 101), and
            // Many for everything else, such as 2 or 11.
            if (n == 0)
            {
                return Sydalio.PluralRule.Zero;
            }
            else if (n == 1)
            {
                return Sydalio.PluralRule.One;
            }
            else if (((n % 10 == 1) && (n % 100 != 11)))
            {
                return Sydalio.PluralRule.One;
            }else{
                return Sydalio.PluralRule.Many;
            }
        }
        else if ( type.startsWith("ms"))
        {
            return Sydalio.PluralRule.Other;
        }
        else if ( type.startsWith("nb"))
        {
            if (n==1)
            {
                return Sydalio.PluralRule.One;
            }else{
                return Sydalio.PluralRule.Other;
            }
        }
        else if ( type.startsWith("nn"))
        {
            if (n==1)
            {
                return Sydalio.PluralRule.One;
            }else{
                return Sydalio.PluralRule.Other;
            }
        }
        else if ( type.startsWith("pl"))
        {
            // Only the exact value 1 gives One; 22 gives Few, and 12, 21 and 0 reach the closing
            // return Many.
            if (n==1)
            {
                return Sydalio.PluralRule.One;
            }
            else if (((n % 10 >= 2  &&  n % 10 <= 4) && !((n % 100 >= 12)  &&  (n % 100 <= 14))))
            {
                return Sydalio.PluralRule.Few;
            }
            return Sydalio.PluralRule.Many;
        }
        else if ( type.startsWith("pt"))
        {
            if (n==1)
            {
                return Sydalio.PluralRule.One;
            }else{
                return Sydalio.PluralRule.Other;
            }
        }
        else if ( type.startsWith("ro"))
        {
            // This switch has no default, so any count other than 0 or 1 leaves it and goes on to
            // the remainder test below.
            switch (n)
            {
                case 0: return Sydalio.PluralRule.Few;
                case 1: return Sydalio.PluralRule.One;
            }
            // A remainder from 2 to 19 gives Few (5, 119); a remainder of 0, 1 or 20 and above
            // gives Other (100, 101, 120).
            if ((n%100) > 1  &&  (n%100) <= 19)
            {
                return Sydalio.PluralRule.Few;
            }
            else
            {
                return Sydalio.PluralRule.Other;
            }
        }
        else if ( type.startsWith("ru"))
        {
            // The teens test must come first. Otherwise 11 would match the last-digit-1 test and
            // give One, and 12 to 14 would give Few.
            if  (((n%100) >= 11)  &&  ((n%100) <= 14))    return Sydalio.PluralRule.Many;
            if ((n%10) == 1) return Sydalio.PluralRule.One;
            else if ((n%10) >= 2  &&  (n%10) <= 4)	return Sydalio.PluralRule.Few;
            else return Sydalio.PluralRule.Many;
        }
        else if ( type.startsWith("es"))
        {
            if (n==1)
            {
                return Sydalio.PluralRule.One;
            }else{
                return Sydalio.PluralRule.Other;
            }
        }
        else if ( type.startsWith("sk"))
        {
            switch (n)
            {
                case 1 : return Sydalio.PluralRule.One;
                case 2: case 3: case 4 : return Sydalio.PluralRule.Few;
                default: return Sydalio.PluralRule.Other;
            }
        }
        else if ( type.startsWith("sv"))
        {
            if (n==1)
            {
                return Sydalio.PluralRule.One;
            }else{
                return Sydalio.PluralRule.Other;
            }
        }
        else if ( type.startsWith("th"))
        {
            return Sydalio.PluralRule.Other;
        }
        else if ( type.startsWith("tr"))
        {
            return Sydalio.PluralRule.Other;
        }
        else if ( type.startsWith("uk"))
        {
            // As for "ru", the 11 to 14 remainder check runs first, so 111 gives Many while 101
            // gives One.
            if  (((n%100) >= 11)  &&  ((n%100) <= 14))    return Sydalio.PluralRule.Many;
            if ((n%10) == 1)	return Sydalio.PluralRule.One;
            else if  ((n%10) >= 2  &&  (n%10) <= 4)	return Sydalio.PluralRule.Few;
            else return Sydalio.PluralRule.Many;
        }
        else if ( type.startsWith("vi"))
        {
            // A tag that passes every startsWith test above without a match, such as "zh" or an
            // upper-case "FR", leaves the chain here and gets the default rule: 1 gives One and
            // every other count gives Other.
            return Sydalio.PluralRule.Other;
        }

        //Default ( en )
        return ruleDefaultOneOrOther(n);
    }


    /**
     * Reads LocaleState.language at the moment of each call and runs the same branch chain as
     * pluralRuleForLanguage, so the two methods agree only while both chains are edited together.
     * The field has to hold a non-null tag before the first call, since startsWith is called on it
     * directly.
     */
    static Sydalio.PluralRule pluralRule(int n)
    {
        // Arabic branch, identical to the one in pluralRuleForLanguage: exact 0, 1 and 2, then the
        // mod-100 ranges.
        if      ( LocaleState.language.startsWith("ar"))
        {
            switch (n)
            {
                case 0 : return Sydalio.PluralRule.Zero;
                case 1 : return Sydalio.PluralRule.One;
                case 2 : return Sydalio.PluralRule.Two;
                default:
                    if ((n % 100 >= 3) && (n % 100 <= 10))
                    {
                        return Sydalio.PluralRule.Few;
                    } else if (n % 100 >= 11)
                    {
                        return Sydalio.PluralRule.Many;
                    } else{
                        return Sydalio.PluralRule.Other;
                    }
            }
        }
        else if ( LocaleState.language.startsWith("ca"))
        {
            if (n==1)
            {
                return Sydalio.PluralRule.One;
            }else{
                return Sydalio.PluralRule.Other;
            }
        }
        else if ( LocaleState.language.startsWith("zh-Hans"))
        {
            // As in the other dispatcher, a plain "zh" tag matches neither script prefix and falls
            // through to the default One/Other rule.
            return Sydalio.PluralRule.Other;
        }
        else if ( LocaleState.language.startsWith("zh-Hant"))
        {
            return Sydalio.PluralRule.Other;
        }
        else if ( LocaleState.language.startsWith("cr") || LocaleState.language.startsWith("hr"))
        {
            // Croatian arithmetic for both "cr" and "hr": 21 gives One, 22 gives Few, and 11 or 12
            // reach the closing return Many.
            if ((n%10) == 1  &&  (n%100) != 11)
            {
                return Sydalio.PluralRule.One;
            }
            else if (((n%10) >= 2  &&  (n%10) <= 4) &&  !(((n%100) >= 12) && ((n%100) <= 14)))
            {
                return Sydalio.PluralRule.Few;
            }
            return Sydalio.PluralRule.Many;
        }
        else if ( LocaleState.language.startsWith("cs"))
        {
            switch (n)
            {
                case 1 : return Sydalio.PluralRule.One;
                case 2: case 3: case 4 : return Sydalio.PluralRule.Few;
                default: return Sydalio.PluralRule.Other;
            }
        }

        else if ( LocaleState.language.startsWith("da"))
        {
            if (n==1)
            {
                return Sydalio.PluralRule.One;
            }else{
                return Sydalio.PluralRule.Other;
            }
        }
        else if ( LocaleState.language.startsWith("nl"))
        {
            if (n==1)
            {
                return Sydalio.PluralRule.One;
            }else{
                return Sydalio.PluralRule.Other;
            }
        }
        else if ( LocaleState.language.startsWith("en"))
        {
            // English and the unmatched fallback share ruleDefaultOneOrOther.
            return ruleDefaultOneOrOther(n);
        }
        else if ( LocaleState.language.startsWith("fr"))
        {
            switch (n)
            {
                case 0: case 1 : return Sydalio.PluralRule.One;
                default: return Sydalio.PluralRule.Other;
            }
        }
        else if ( LocaleState.language.startsWith("de"))
        {
            if (n==1)
            {
                return Sydalio.PluralRule.One;
            }else{
                return Sydalio.PluralRule.Other;
            }
        }
        else if ( LocaleState.language.startsWith("fi"))
        {
            if (n==1)
            {
                return Sydalio.PluralRule.One;
            }else{
                return Sydalio.PluralRule.Other;
            }
        }
        else if ( LocaleState.language.startsWith("el"))
        {
            if (n==1)
            {
                return Sydalio.PluralRule.One;
            }else{
                return Sydalio.PluralRule.Other;
            }
        }
        else if ( LocaleState.language.startsWith("he"))
        {
            // 0 reaches the default branch and gives Many because 0 % 10 is 0; 10 is caught
            // earlier by the explicit 3-to-10 cases and gives Other.
            switch (n){
                case 1 : return Sydalio.PluralRule.One;
                case 2 : return Sydalio.PluralRule.Two;
                case 3: case 4: case 5: case 6: case 7: case 8: case 9: case 10 : return Sydalio.PluralRule.Other;
                default:
                    if (n % 10 == 0) {
                        return Sydalio.PluralRule.Many;
                    } else{
                        return Sydalio.PluralRule.Other;
                    }
            }

        }
        else if ( LocaleState.language.startsWith("hu"))
        {
            if (n==1)
            {
                return Sydalio.PluralRule.One;
            }else{
                return Sydalio.PluralRule.Other;
            }
        }
        else if ( LocaleState.language.startsWith("id"))
        {
            return Sydalio.PluralRule.Other;
        }
        else if ( LocaleState.language.startsWith("it"))
        {
            if (n==1)
            {
                return Sydalio.PluralRule.One;
            }else{
                return Sydalio.PluralRule.Other;
            }
        }
        else if ( LocaleState.language.startsWith("ja"))
        {
            return Sydalio.PluralRule.Other;
        }
        else if ( LocaleState.language.startsWith("ko"))
        {
            return Sydalio.PluralRule.Other;
        }
        else if ( LocaleState.language.startsWith("lv"))
        {
            // Zero only for 0; 21 gives One, 11 gives Many.
            if (n == 0)
            {
                return Sydalio.PluralRule.Zero;
            }
            else if (n == 1)
            {
                return Sydalio.PluralRule.One;
            }
            else if (((n % 10 == 1) && (n % 100 != 11)))
            {
                return Sydalio.PluralRule.One;
            }else{
                return Sydalio.PluralRule.Many;
            }
        }
        else if ( LocaleState.language.startsWith("ms"))
        {
            return Sydalio.PluralRule.Other;
        }
        else if ( LocaleState.language.startsWith("nb"))
        {
            if (n==1)
            {
                return Sydalio.PluralRule.One;
            }else{
                return Sydalio.PluralRule.Other;
            }
        }
        else if ( LocaleState.language.startsWith("nn"))
        {
            if (n==1)
            {
                return Sydalio.PluralRule.One;
            }else{
                return Sydalio.PluralRule.Other;
            }
        }
        else if ( LocaleState.language.startsWith("pl"))
        {
            if (n==1)
            {
                return Sydalio.PluralRule.One;
            }
            else if (((n % 10 >= 2  &&  n % 10 <= 4) && !((n % 100 >= 12)  &&  (n % 100 <= 14))))
            {
                return Sydalio.PluralRule.Few;
            }
            return Sydalio.PluralRule.Many;
        }
        else if ( LocaleState.language.startsWith("pt"))
        {
            if (n==1)
            {
                return Sydalio.PluralRule.One;
            }else{
                return Sydalio.PluralRule.Other;
            }
        }
        else if ( LocaleState.language.startsWith("ro"))
        {
            // With no default in this switch, counts other than 0 and 1 continue to the remainder
            // check below.
            switch (n)
            {
                case 0: return Sydalio.PluralRule.Few;
                case 1: return Sydalio.PluralRule.One;
            }
            if ((n%100) > 1  &&  (n%100) <= 19)
            {
                return Sydalio.PluralRule.Few;
            }
            else
            {
                return Sydalio.PluralRule.Other;
            }
        }
        else if ( LocaleState.language.startsWith("ru"))
        {
            // Teens are settled before the last-digit checks, so 12 gives Many rather than Few.
            if  (((n%100) >= 11)  &&  ((n%100) <= 14))    return Sydalio.PluralRule.Many;
            if ((n%10) == 1) return Sydalio.PluralRule.One;
            else if ((n%10) >= 2  &&  (n%10) <= 4)	return Sydalio.PluralRule.Few;
            else return Sydalio.PluralRule.Many;
        }
        else if ( LocaleState.language.startsWith("es"))
        {
            if (n==1)
            {
                return Sydalio.PluralRule.One;
            }else{
                return Sydalio.PluralRule.Other;
            }
        }
        else if ( LocaleState.language.startsWith("sk"))
        {
            switch (n)
            {
                case 1 : return Sydalio.PluralRule.One;
                case 2: case 3: case 4 : return Sydalio.PluralRule.Few;
                default: return Sydalio.PluralRule.Other;
            }
        }
        else if ( LocaleState.language.startsWith("sv"))
        {
            if (n==1)
            {
                return Sydalio.PluralRule.One;
            }else{
                return Sydalio.PluralRule.Other;
            }
        }
        else if ( LocaleState.language.startsWith("th"))
        {
            return Sydalio.PluralRule.Other;
        }
        else if ( LocaleState.language.startsWith("tr"))
        {
            return Sydalio.PluralRule.Other;
        }
        else if ( LocaleState.language.startsWith("uk"))
        {
            // Same order as the "ru" branch: remainders 11 to 14 first, then last digit 1, then 2
            // to 4.
            if  (((n%100) >= 11)  &&  ((n%100) <= 14))    return Sydalio.PluralRule.Many;
            if ((n%10) == 1)	return Sydalio.PluralRule.One;
            else if  ((n%10) >= 2  &&  (n%10) <= 4)	return Sydalio.PluralRule.Few;
            else return Sydalio.PluralRule.Many;
        }
        else if ( LocaleState.language.startsWith("vi"))
        {
            // Returns Other for every count; unmatched tags continue to the default rule instead.
            return Sydalio.PluralRule.Other;
        }

        //Default ( en )
        return ruleDefaultOneOrOther(n);
    }
}
