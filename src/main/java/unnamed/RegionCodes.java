/*
 * Keeps the country calling codes and their names loaded from "/regions.txt", with an empty code
 * at index 0. That empty entry is the fallback for unknown codes and out-of-range indexes.
 * loadRegions must run before the other methods, because regionCodes is created only there.
 * toInternational uses the loaded code list to rewrite numbers into "+code" form.
 */
package unnamed;

import java.util.Hashtable;
import java.util.Vector;

public final class RegionCodes extends Lang {

    private static Hashtable regionNameMap;
    private static Vector regionCodes;

    // - static init --------------------------------------------------------------------------------------------------

    static { regionNameMap = new Hashtable(); }

    public static void loadRegions() {
        regionCodes = new Vector();

        // Index 0 is the empty code, which indexOfRegion and getRegionCode return for unmatched
        // input.
        regionCodes.addElement("");

        loadStrings("/regions.txt", regionNameMap, regionCodes);
    }

    // - static -------------------------------------------------------------------------------------------------------

    public static int indexOfRegion(String countryCode) {
        int idx;

        if((idx = regionCodes.indexOf(countryCode)) < 0) {
            idx = 0;
        }

        return idx;
    }

    public static String getRegionName(String countryCode) {
        return lookup(regionNameMap, countryCode);
    }

    public static String getRegionCode(int index) {
        if(index < 0 || index >= regionCodes.size()) index = 0;

        return (String)regionCodes.elementAt(index);
    }

    public static String[] getRegionLabels() {
        String[] countryLabels = new String[regionCodes.size()];
        String countryCode;

        for(int i = 0; i < regionCodes.size(); i++) {
            countryCode = (String)regionCodes.elementAt(i);
            // The empty code gets just its name, while any other code gets a label such as "Name
            // (+44)".
            countryLabels[i] = RegionCodes.getRegionName(countryCode) + (StringUtil.isEmpty(countryCode) ? "" : (" (+" + countryCode + ")"));
        }

        return countryLabels;
    }

    public static String toInternational(String localNumber, String countryCode, boolean strict) {
    	if(StringUtil.isEmpty(countryCode)) return localNumber;

        localNumber = StringUtil.normalize(localNumber);

        // For a plus-prefixed number, non-strict mode keeps it as is. Strict mode keeps it only if
        // it already carries countryCode; otherwise it strips the first listed code found after
        // the plus.
        if(localNumber.startsWith("+")) {

            if(!strict) return localNumber;

            if(localNumber.startsWith(countryCode, 1)) {
                return localNumber;
            }

            // With countryCode "44" and "+33123", if "33" is listed the number becomes "123" and
            // ends up as "+44123". If no listed code matches, the plus remains and the number is
            // returned unchanged.
            for(int i = 0; i < regionCodes.size(); i++) {
                String code = (String)regionCodes.elementAt(i);

                if(StringUtil.isEmpty(code)) continue;

                if(localNumber.startsWith(code, 1)) {
                    localNumber = localNumber.length() == 1 + code.length() ? "" : localNumber.substring(1 + code.length());
                    break;
                }
            }

            if(localNumber.startsWith("+")) return localNumber;
        }

        // A number already starting with the code, such as "44123" for "44", just gains a plus;
        // "0123" becomes "+440123".
        if(localNumber.startsWith(countryCode)) {
            return "+" + localNumber;
        }

        return "+" + countryCode + localNumber;
    }

}
