/*
 * Records the device's default-locale language in a static field and answers language checks
 * against it. It also maps between the native display names and the dial-style codes held in the
 * table of supported languages. detectCurrentLanguage must run before the language checks, which
 * report false while the field is still null. Both lookups scan the table top to bottom, so the
 * first matching row wins, and input with no match gets a fixed default.
 */
package com.obdarel.wearable.smartband2.util;

import java.util.Locale;

public class LanguageUtil {

    /**
     * Null until detectCurrentLanguage runs; it then holds only the language part of the locale,
     * such as "en" for an en_US locale, never the country.
     */
    private static String currentLanguage;

    // native name, English name, code, language code
    public static final String[][] LANGUAGES = new String[][] {
        {"Shqip", "Albanian", "*#0355#", "sq"},
        {"العربية", "Arabic", "*#0966#", "ar"},
        {"Български", "Bulgarian", "*#0359#", "bg"},
        {"中文简体", "Chinese (Simplified)", "*#0086#", "zh"},
        {"中文繁体(香港)", "Chinese (hongkongTraditional)", "*#0852#", "zh"},
        {"中文繁体(台湾)", "Chinese (TaiwenTraditional)", "*#0886#", "zh"},
        {"Hrvatski", "Croatian", "*#0385#", "hr"},
        {"čeština", "Czech", "*#0420#", "cs"},
        {"dansk", "Danish", "*#0045#", "da"},
        {"Nederlands", "Dutch", "*#0031#", "nl"},
        {"English", "English", "*#0044#", "en"},
        {"English (United States)", "English (United States)", "*#0001#", "en"},
        {"suomi", "Finnish", "*#0358#", "fi"},
        {"Français", "French", "*#0033#", "fr"},
        {"Français (Canada)", "French (Canada)", "*#0011#", "fr"},
        {"Deutsch", "German", "*#0049#", "de"},
        {"Ελληνικά", "Greek", "*#0030#", "el"},
        {"magyar", "Hungarian", "*#0036#", "hu"},
        {"Bahasa Indonesia", "Indonesian", "*#0062#", "id"},
        {"Italiano", "Italian", "*#0039#", "it"},
        {"日本語", "Japanese", "*#0081#", "ja"},
        {"ខ្មែរ (កម្ពុជា)", "Khmer", "*#0855#", "km"},
        {"ລາວ", "Lao", "*#0856#", "lo"},
        {"M\u0430\u043a\u0435\u0434\u043e\u043d\u0441\u043a\u0438", "Macedonian (FYROM)", "*#0389#", "mk"},
        {"Bahasa Melayu", "Malay", "*#0060#", "ms"},
        {"ဗမာ", "Myanmar/Burma", "*#0095#", "my"},
        {"Norsk (bokmål)", "Norwegian", "*#0047#", "no"},
        {"polski", "Polish", "*#0048#", "pl"},
        {"Português", "Portuguese", "*#0351#", "pt"},
        {"Português (Brasil)", "Portuguese", "*#0055#", "pt"},
        {"română", "Romanian", "*#0040#", "ro"},
        {"P\u0443\u0441\u0441\u043a\u0438\u0439", "Russian", "*#0007#", "ru"},
        {"srpski (latinica)", "Serbian (Latin)", "*#0381#", "sr"},
        {"slovenčina", "Slovak", "*#0421#", "sk"},
        {"slovenski", "Slovenian", "*#0386#", "sl"},
        {"Español", "Spanish", "*#0034#", "es"},
        {"Español (Latam.)", "Spanish(Mexico)", "*#0054#", "es"},
        {"svenska", "Swedish", "*#0046#", "sv"},
        {"தமிழ்", "Tamil", "*#9144#", "ta"},
        {"ไทย", "Thai", "*#0066#", "th"},
        {"Türkçe", "Turkish", "*#0090#", "tr"},
        {"українська", "Ukrainian", "*#0380#", "uk"},
        {"Ti\u00ea\u0301ng Vi\u1ec7t", "Vietnamese", "*#0084#", "vi"},
        {"עברית", "Hebrew", "*#0972#", "he"}
    };

    /**
     * Reads the default locale at this moment only, so a later locale change is not seen until
     * this is called again.
     */
    public static void detectCurrentLanguage() {
        currentLanguage = Locale.getDefault().getLanguage();
        Logger.info("LanguageUtil", "currentLanguage = " + currentLanguage +" "+ isArabic());
    }

    public static boolean isArabic() {
        boolean result = false;
        try{
            // A null currentLanguage throws here and is caught, so the result stays false before
            // detectCurrentLanguage has run.
            result = currentLanguage.equals("ar");
        } catch (NullPointerException e){

        }
        return result;
    }

    public static boolean isRussian() {
        boolean result = false;
        try{
            result = currentLanguage.equals("ru");
        } catch (NullPointerException e){

        }
        return result;
    }

    public static boolean isChinese() {
        boolean result = false;
        try{
            result = currentLanguage.equals("zh");
        } catch (NullPointerException e){

        }
        return result;
    }

    public static boolean isHebrew() {
        boolean result = false;
        try{
            Logger.debug("LanguageUtil", "abc currentLanguage = "+currentLanguage);
            // Unlike the other checks this one ignores case, and it accepts "iw" as well as "he"
            // because older Java versions report Hebrew as "iw" from Locale.getLanguage.
            result = currentLanguage.equalsIgnoreCase("he") || currentLanguage.equalsIgnoreCase("iw");
        } catch (NullPointerException e){

        }
        return result;
    }

    /**
     * Gives the native Khmer name only when some available locale has language "km", and the
     * English name otherwise. Every locale scanned before a match is logged at verbose level.
     */
    public static String getKhmerDisplayName() {
        Locale[] locs = Locale.getAvailableLocales();
        for (int i = 0; i < locs.length; i++) {
            Logger.verbose("LanguageUtil", String.format(locs[i].getLanguage() + " - " + locs[i].getCountry()));
            if(locs[i].getLanguage().equals("km") == true){
                return "ខ្មែរ (កម្ពុជា)";
            }
        }
        return "Khmer (Cambodia)";
    }


    /**
     * Matches name exactly against column 0, the native name, and returns column 2 of that row. An
     * unknown name yields "*#0044#", the code on the "English" row. A null name throws
     * NullPointerException.
     */
    public static String getDialCodeByName(String name){
        for(int i = 0; i < LANGUAGES.length; i++) {
            if(name.equals(LANGUAGES[i][0])){
                return LANGUAGES[i][2];
            }
        }
        return "*#0044#";
    }

    /**
     * The reverse of getDialCodeByName: it matches column 2 and returns column 0, or the literal
     * "English (U.K)" when no row matches. A null dialCode throws NullPointerException.
     */
    public static String getNameByDialCode(String dialCode){
        for(int i = 0; i < LANGUAGES.length; i++) {
            if(dialCode.equals(LANGUAGES[i][2])){
                return LANGUAGES[i][0];
            }
        }
        return "English (U.K)";
    }

}
