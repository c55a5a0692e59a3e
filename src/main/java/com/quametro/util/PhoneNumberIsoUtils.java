package com.quametro.util;

import android.content.Context;
import android.telephony.TelephonyManager;
import android.text.TextUtils;

import com.quametro.R;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * Countries with their ISO code (icc) and international dialling code (idd, the digits after "+"),
 * the country of the SIM, and checks of international numbers. The lists are parallel by index.
 */
public final class PhoneNumberIsoUtils {

    /** A country: ISO code, dialling code and name in the device's language. */
    public static class IsoInfo {
        public String icc;
        public String idd;
        public String country;

        IsoInfo(String icc, String idd) {
            this.icc = icc;
            this.idd = idd;
            this.country = new Locale("", icc).getDisplayCountry();
        }
    }

    /**
     * ISO code and ITU dialling code of each country. Where countries share a code, the one a number
     * with that code is taken for comes first. North American countries other than the US and Canada
     * carry their area code (+1 242 for the Bahamas).
     */
    private static final String TABLE =
            "US:1 RU:7 GB:44 NO:47 AU:61 IT:39 FI:358 MA:212 RE:262 GP:590 CW:599 NF:672 "
            + "AD:376 AE:971 AF:93 AG:1268 AI:1264 AL:355 AM:374 AO:244 AQ:672 AR:54 AS:1684 AT:43 AW:297 "
            + "AX:358 AZ:994 BA:387 BB:1246 BD:880 BE:32 BF:226 BG:359 BH:973 BI:257 BJ:229 BL:590 BM:1441 "
            + "BN:673 BO:591 BQ:599 BR:55 BS:1242 BT:975 BW:267 BY:375 BZ:501 CA:1 CC:61 CD:243 CF:236 "
            + "CG:242 CH:41 CI:225 CK:682 CL:56 CM:237 CN:86 CO:57 CR:506 CU:53 CV:238 CX:61 CY:357 CZ:420 "
            + "DE:49 DJ:253 DK:45 DM:1767 DO:1809 DZ:213 EC:593 EE:372 EG:20 EH:212 ER:291 ES:34 ET:251 "
            + "FJ:679 FK:500 FM:691 FO:298 FR:33 GA:241 GD:1473 GE:995 GF:594 GG:44 GH:233 GI:350 GL:299 "
            + "GM:220 GN:224 GQ:240 GR:30 GT:502 GU:1671 GW:245 GY:592 HK:852 HN:504 HR:385 HT:509 HU:36 "
            + "ID:62 IE:353 IL:972 IM:44 IN:91 IO:246 IQ:964 IR:98 IS:354 JE:44 JM:1876 JO:962 JP:81 "
            + "KE:254 KG:996 KH:855 KI:686 KM:269 KN:1869 KP:850 KR:82 KW:965 KY:1345 KZ:7 LA:856 LB:961 "
            + "LC:1758 LI:423 LK:94 LR:231 LS:266 LT:370 LU:352 LV:371 LY:218 MC:377 MD:373 ME:382 MF:590 "
            + "MG:261 MH:692 MK:389 ML:223 MM:95 MN:976 MO:853 MP:1670 MQ:596 MR:222 MS:1664 MT:356 "
            + "MU:230 MV:960 MW:265 MX:52 MY:60 MZ:258 NA:264 NC:687 NE:227 NG:234 NI:505 NL:31 NP:977 "
            + "NR:674 NU:683 NZ:64 OM:968 PA:507 PE:51 PF:689 PG:675 PH:63 PK:92 PL:48 PM:508 PR:1787 "
            + "PS:970 PT:351 PW:680 PY:595 QA:974 RO:40 RS:381 RW:250 SA:966 SB:677 SC:248 SD:249 SE:46 "
            + "SG:65 SH:290 SI:386 SJ:47 SK:421 SL:232 SM:378 SN:221 SO:252 SR:597 SS:211 ST:239 SV:503 "
            + "SX:1721 SY:963 SZ:268 TC:1649 TD:235 TG:228 TH:66 TJ:992 TK:690 TL:670 TM:993 TN:216 "
            + "TO:676 TR:90 TT:1868 TV:688 TW:886 TZ:255 UA:380 UG:256 UY:598 UZ:998 VA:379 VC:1784 "
            + "VE:58 VG:1284 VI:1340 VN:84 VU:678 WF:681 WS:685 XK:383 YE:967 YT:262 ZA:27 ZM:260 ZW:263";

    private static final List<String> ICC = new ArrayList<>();
    private static final List<String> IDD = new ArrayList<>();

    static {
        for (String entry : TABLE.split(" ")) {
            int colon = entry.indexOf(':');
            ICC.add(entry.substring(0, colon));
            IDD.add(entry.substring(colon + 1));
        }
    }

    private PhoneNumberIsoUtils() {
    }

    /** ISO country codes (upper case). */
    public static List<String> getIccList() {
        return new ArrayList<>(ICC);
    }

    /** Dialling codes, without "+". */
    public static List<String> getIddList() {
        return new ArrayList<>(IDD);
    }

    /** Country names in the device's language. */
    public static List<String> getCountriesList() {
        List<String> names = new ArrayList<>(ICC.size());
        for (String icc : ICC) {
            names.add(new Locale("", icc).getDisplayCountry());
        }
        return names;
    }

    /** Flag drawables (R.drawable.flag_<icc in lower case>); 0 where the app has none. */
    public static List<Integer> getFlagList() {
        List<Integer> flags = new ArrayList<>(ICC.size());
        for (String icc : ICC) {
            int id = 0;
            try {
                id = R.drawable.class.getField("flag_" + icc.toLowerCase(Locale.US)).getInt(null);
            } catch (NoSuchFieldException | IllegalAccessException ignored) {
            }
            flags.add(id);
        }
        return flags;
    }

    /** The country of the SIM card, else of the mobile network; null when unknown. */
    public static IsoInfo getIsoInfo(Context context) {
        TelephonyManager tm = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
        if (tm == null) {
            return null;
        }
        String iso = tm.getSimCountryIso();
        if (TextUtils.isEmpty(iso)) {
            iso = tm.getNetworkCountryIso();
        }
        if (TextUtils.isEmpty(iso)) {
            return null;
        }
        int index = ICC.indexOf(iso.toUpperCase(Locale.US));
        return index < 0 ? null : new IsoInfo(ICC.get(index), IDD.get(index));
    }

    /** The national trunk prefix (such as "0") of a country, from the server's dial codes; null when unknown. */
    public static String getNdd(String icc) {
        return DialCodes.getInstance().getNdd(icc);
    }

    /** The dialling code (without "+") of a country given by ISO code; null when unknown. */
    public static String getNddCodeFromCountryCode(String icc) {
        int index = ICC.indexOf(icc);
        return index < 0 ? null : IDD.get(index);
    }

    /** The country's name in the device's language; null for an unknown ISO code. */
    public static String getCountryNameFromCountryCode(String icc) {
        return ICC.contains(icc) ? new Locale("", icc).getDisplayCountry() : null;
    }

    /** The ISO code of the country whose dialling code begins the number ("+" optional); "ZZ" when none does. */
    public static String getCountryCodeFromNumber(String number) {
        int index = indexOfCode(digits(number));
        return index < 0 ? "ZZ" : ICC.get(index);
    }

    /**
     * Whether an international number ("+" and digits) is plausible: a known dialling code followed
     * by 4 to 14 digits, at most 15 digits in all (E.164).
     */
    public static boolean isPhoneNumberValid(String number) {
        if (number == null || !number.matches("\\+?\\d+")) {
            return false;
        }
        String digits = digits(number);
        int index = indexOfCode(digits);
        if (index < 0) {
            return false;
        }
        int national = digits.length() - IDD.get(index).length();
        return digits.length() <= 15 && national >= 4;
    }

    private static String digits(String number) {
        return number.startsWith("+") ? number.substring(1) : number;
    }

    /** Index of the longest dialling code that begins the digits (the first such entry); -1 if none. */
    private static int indexOfCode(String digits) {
        int best = -1;
        for (int i = 0; i < IDD.size(); i++) {
            String code = IDD.get(i);
            if (digits.startsWith(code) && (best < 0 || code.length() > IDD.get(best).length())) {
                best = i;
            }
        }
        return best;
    }
}
