/*
 * Maps integer keys to currency labels through one static table filled once, when the class loads.
 * Most values are three-letter uppercase codes, but three keys map to a symbol instead. Any key
 * not in the table gives null.
 */
package com.beldevex.mastercard.mobile_api.payment;

import java.util.Hashtable;

public final class CurrencyCodes {

	/**
	 * A raw Hashtable keyed by Integer. It is only written in the static block below, so after
	 * class loading, calls only read it.
	 */
	private static Hashtable codesByNumber = new Hashtable();

	/**
	 * The int is boxed to an Integer for the lookup. So getCurrencyCode(1924) returns "AED",
	 * getCurrencyCode(2112) returns "$", and getCurrencyCode(0) returns null because no entry has
	 * key 0.
	 */
	public static String getCurrencyCode(int number) {
		return (String)codesByNumber.get(number);
	}

	static {
		// Entries are ordered alphabetically by label, not by key, and the blank lines between
		// them carry no meaning; the order does not affect lookups. A repeated key would make put
		// silently replace the earlier value.
		codesByNumber.put(1924, "AED");

		codesByNumber.put(2417, "AFN");

		codesByNumber.put(8, "ALL");
		codesByNumber.put(81, "AMD");

		codesByNumber.put(1330, "ANG");

		codesByNumber.put(2419, "AOA");

		codesByNumber.put(50, "ARS");


		codesByNumber.put(54, "AUD");
		codesByNumber.put(1331, "AWG");
		codesByNumber.put(2372, "AZN");
		codesByNumber.put(2423, "BAM");
		codesByNumber.put(82, "BBD");
		codesByNumber.put(80, "BDT");

		codesByNumber.put(2421, "BGN");

		codesByNumber.put(72, "BHD");
		codesByNumber.put(264, "BIF");
		codesByNumber.put(96, "BMD");


		codesByNumber.put(150, "BND");

		codesByNumber.put(104, "BOB");

		codesByNumber.put(2436, "BOV");
		codesByNumber.put(2438, "BRL");


		codesByNumber.put(68, "BSD");


		codesByNumber.put(100, "BTN");

		codesByNumber.put(114, "BWP");
		codesByNumber.put(2420, "BYR");

		codesByNumber.put(132, "BZD");

		codesByNumber.put(292, "CAD");

		codesByNumber.put(2422, "CDF");

		codesByNumber.put(2375, "CHE");
		// Labels that sort next to each other need not have close keys: CHE, CHF and CHW use 2375,
		// 1878 and 2376.
		codesByNumber.put(1878, "CHF");
		codesByNumber.put(2376, "CHW");
		codesByNumber.put(2448, "CLF");
		codesByNumber.put(338, "CLP");

		codesByNumber.put(342, "CNY");

		codesByNumber.put(368, "COP");
		codesByNumber.put(2416, "COU");
		codesByNumber.put(392, "CRC");


		codesByNumber.put(2353, "CUC");
		codesByNumber.put(402, "CUP");
		codesByNumber.put(306, "CVE");
		codesByNumber.put(515, "CZK");

		codesByNumber.put(610, "DJF");

		codesByNumber.put(520, "DKK");
		codesByNumber.put(532, "DOP");


		codesByNumber.put(18, "DZD");

		codesByNumber.put(563, "EEK");

		codesByNumber.put(2072, "EGP");
		codesByNumber.put(562, "ERN");
		codesByNumber.put(560, "ETB");

		// The value here is the euro sign itself, not a three-letter code, so callers that show
		// this string get one character.
		codesByNumber.put(2424, "\u20ac");

		codesByNumber.put(578, "FJD");


		codesByNumber.put(568, "FKP");

		// Like the euro entry, this one stores the pound sign rather than a code.
		codesByNumber.put(2086, "\u00a3");

		codesByNumber.put(2433, "GEL");
		codesByNumber.put(2358, "GHS");
		codesByNumber.put(658, "GIP");
		codesByNumber.put(624, "GMD");
		codesByNumber.put(804, "GNF");
		codesByNumber.put(800, "GTQ");
		codesByNumber.put(808, "GYD");
		codesByNumber.put(836, "HKD");

		codesByNumber.put(832, "HNL");

		codesByNumber.put(401, "HRK");
		codesByNumber.put(818, "HTG");
		codesByNumber.put(840, "HUF");

		codesByNumber.put(864, "IDR");

		codesByNumber.put(886, "ILS");
		codesByNumber.put(854, "INR");
		codesByNumber.put(872, "IQD");



		codesByNumber.put(868, "IRR");

		codesByNumber.put(850, "ISK");

		codesByNumber.put(904, "JMD");

		codesByNumber.put(1024, "JOD");

		codesByNumber.put(914, "JPY");

		codesByNumber.put(1028, "KES");
		codesByNumber.put(1047, "KGS");
		codesByNumber.put(278, "KHR");
		codesByNumber.put(372, "KMF");
		codesByNumber.put(1032, "KPW");
		codesByNumber.put(1040, "KRW");
		codesByNumber.put(1044, "KWD");
		codesByNumber.put(310, "KYD");
		codesByNumber.put(920, "KZT");


		codesByNumber.put(1048, "LAK");

		codesByNumber.put(1058, "LBP");
		codesByNumber.put(324, "LKR");
		codesByNumber.put(1072, "LRD");
		codesByNumber.put(1062, "LSL");
		codesByNumber.put(1088, "LTL");
		codesByNumber.put(1064, "LVL");
		codesByNumber.put(1076, "LYD");
		codesByNumber.put(1284, "MAD");

		codesByNumber.put(1176, "MDL");


		codesByNumber.put(2409, "MGA");

		codesByNumber.put(2055, "MKD");


		codesByNumber.put(260, "MMK");
		codesByNumber.put(1174, "MNT");

		codesByNumber.put(1094, "MOP");

		codesByNumber.put(1144, "MRO");

		codesByNumber.put(1152, "MUR");

		codesByNumber.put(1122, "MVR");
		codesByNumber.put(1108, "MWK");
		codesByNumber.put(1156, "MXN");
		codesByNumber.put(2425, "MXV");

		codesByNumber.put(1112, "MYR");

		codesByNumber.put(2371, "MZN");
		codesByNumber.put(1302, "NAD");
		codesByNumber.put(1382, "NGN");
		codesByNumber.put(1368, "NIO");
		codesByNumber.put(1400, "NOK");
		codesByNumber.put(1316, "NPR");
		codesByNumber.put(1364, "NZD");
		codesByNumber.put(1298, "OMR");

		codesByNumber.put(1424, "PAB");
		codesByNumber.put(1540, "PEN");
		codesByNumber.put(1432, "PGK");

		codesByNumber.put(1544, "PHP");

		codesByNumber.put(1414, "PKR");
		codesByNumber.put(2437, "PLN");
		codesByNumber.put(1536, "PYG");
		codesByNumber.put(1588, "QAR");

		codesByNumber.put(2374, "RON");
		codesByNumber.put(2369, "RSD");
		codesByNumber.put(1603, "RUB");
		codesByNumber.put(1606, "RWF");

		codesByNumber.put(1666, "SAR");

		codesByNumber.put(144, "SBD");
		codesByNumber.put(1680, "SCR");

		codesByNumber.put(2360, "SDG");

		codesByNumber.put(1874, "SEK");

		codesByNumber.put(1794, "SGD");

		codesByNumber.put(1620, "SHP");

		codesByNumber.put(1795, "SKK");

		codesByNumber.put(1684, "SLL");

		codesByNumber.put(1798, "SOS");

		codesByNumber.put(2408, "SRD");

		codesByNumber.put(1832, "SSP");
		codesByNumber.put(1656, "STD");

		codesByNumber.put(1888, "SYP");

		codesByNumber.put(1864, "SZL");
		codesByNumber.put(1892, "THB");
		codesByNumber.put(2418, "TJS");
		codesByNumber.put(1941, "TMT");
		codesByNumber.put(1928, "TND");
		codesByNumber.put(1910, "TOP");
		codesByNumber.put(2377, "TRY");
		codesByNumber.put(1920, "TTD");
		codesByNumber.put(2305, "TWD");
		codesByNumber.put(2100, "TZS");
		codesByNumber.put(2432, "UAH");
		codesByNumber.put(2048, "UGX");
		// This key gives a bare dollar sign, while other dollar-named labels such as AUD or CAD
		// keep three-letter codes.
		codesByNumber.put(2112, "$");
		codesByNumber.put(2455, "USN");
		codesByNumber.put(2456, "USS");
		codesByNumber.put(2368, "UYI");
		codesByNumber.put(2136, "UYU");
		codesByNumber.put(2144, "UZS");
		codesByNumber.put(2359, "VEF");
		codesByNumber.put(1796, "VND");
		codesByNumber.put(1352, "VUV");
		codesByNumber.put(2178, "WST");
		codesByNumber.put(2384, "XAF");
		codesByNumber.put(2401, "XAG");
		codesByNumber.put(2393, "XAU");
		codesByNumber.put(2389, "XBA");
		codesByNumber.put(2390, "XBB");
		codesByNumber.put(2391, "XBC");
		codesByNumber.put(2392, "XBD");
		codesByNumber.put(2385, "XCD");
		codesByNumber.put(2400, "XDR");
		codesByNumber.put(2386, "XOF");
		codesByNumber.put(2404, "XPD");
		codesByNumber.put(2387, "XPF");
		codesByNumber.put(2402, "XPT");
		codesByNumber.put(2403, "XTS");
		// Keys run from 8 up to 2457 and are far from contiguous, so most ints in that range still
		// return null.
		codesByNumber.put(2457, "XXX");
		codesByNumber.put(2182, "YER");
		codesByNumber.put(1808, "ZAR");
		codesByNumber.put(2196, "ZMK");
		// Class initialisation finishes this block before any call to getCurrencyCode can run, so
		// lookups never see a partly filled table.
		codesByNumber.put(2354, "ZWL");
	}

}
