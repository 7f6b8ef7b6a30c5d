/*
 * Holds the app's fixed shared values: response codes and messages, key strings for user,
 * organisation, OTP and device fields, preference keys, defaults, job and candidate-filter labels,
 * value tables for salary and experience steps, and numeric limits. Every member is static, so
 * callers read values straight off the class and never need an instance. The one method,
 * getIsdcodes, builds a fresh list of dialling-code and country-name pairs on each call. Several
 * key strings are identical between user and organisation fields, so the same literal can stand
 * for either depending on where it is used.
 */
package com.taltatro.instaconnect_doctor.Utility;

import java.util.ArrayList;
import java.util.List;

public class Constants {
    //APP CONSTANTS
    public static final Integer APP_ID = 1001;
    /**
     * Boxed like APP_ID, so compare it with equals as well.
     */
    public static final Integer AUDIENCE_TYPE = 1002;

    /**
     * Numeric result flags: 1 marks success and 0 failure, while the string pair below carries the
     * matching word.
     */
    public static final int VALUE_RESPONSE_CODE_SUCCESS = 1;
    public static final int VALUE_RESPONSE_CODE_FAILED = 0;
    public static final String VALUE_RESPONSE_SUCCESS = "Success";
    public static final String VALUE_RESPONSE_FAILED = "Failed";
    /**
     * Error message texts. Code that matches on a message must use these constants rather than
     * retyped literals, because the comparison is on the exact characters shown.
     */
    public static final String ERROR_MISSING_PARAMS = "Missing required params";
    public static final String ERROR_UPDATE_FAILED = "Failed to updated";
    public static final String ERROR_JSON_PARSE = "Json parse error";
    public static final String ERROR_ORG_REGISTRATION_FAILED = "Failed to resgister organisation";
    public static final String ERROR_USER_REGISTRATION_FAILED = "Failed to resgister user";
    public static final String ERROR_ORG_NOT_FOUND = "Organisation not found";
    public static final String ERROR_USER_NOT_FOUND = "User not found";
    /**
     * Lowercase literal "session"; string comparisons against it are case-sensitive.
     */
    public static final String OTP_TYPE_SESSION = "session";

    /**
     * Key names that go with the values above: KEY_RESPONSE_CODE for the numeric flag and
     * KEY_RESPONSE for the accompanying value.
     */
    public static final String KEY_RESPONSE_CODE = "respCode";
    public static final String KEY_RESPONSE = "response";

    /**
     * COLUMN_NAME_DEVICE_ID holds the same "device_id" text as COLUMN_NAME_USER_DEVICE_ID further
     * down, so either constant reads and writes the same field.
     */
    public static final String COLUMN_NAME_APP_ID = "app_id";
    public static final String COLUMN_NAME_APP_VERSION_CODE = "app_version_code";
    public static final String COLUMN_NAME_DEVICE_ID = "device_id";
    /**
     * Unlike its snake_case neighbours this key is camel-case "timeZone", so it must be used
     * verbatim.
     */
    public static final String COLUMN_NAME_TIMEZONE = "timeZone";

    public static final String COLUMN_NAME_USER_ID = "user_id";
    /**
     * Sentinel id for a user with no registration: a boxed Long of -1, to be compared with equals,
     * so a real user id can never be -1 without being mistaken for it.
     */
    public static final Long  COLUMN_VALUE_USER_ID_NOT_REGISTERED = -1L;
    /**
     * User key names are plain lowercase strings, and several are identical to organisation keys
     * below (email, mobile_isd, mobile_number, reg_datetime, modified_datetime, reg_date,
     * modified_date, org_id), so one map holding both user and organisation fields at once would
     * let one value overwrite the other.
     */
    public static final String COLUMN_NAME_USER_INTERNAL_ID = "user_internal_id";
    public static final String COLUMN_NAME_USER_NAME = "name";
    public static final String COLUMN_NAME_USER_TYPE = "user_type";
    public static final String COLUMN_NAME_USER_EMAIL = "email";
    public static final String COLUMN_NAME_USER_MOBILE_ISD = "mobile_isd";
    public static final String COLUMN_NAME_USER_MOBILE_NUMBER = "mobile_number";
    public static final String COLUMN_NAME_USER_DEVICE_ID = "device_id";
    public static final String COLUMN_NAME_USER_IS_ACTIVE = "is_active";
    public static final String COLUMN_NAME_USER_REG_DATETIME = "reg_datetime";
    public static final String COLUMN_NAME_USER_MODIFIED_DATETIME = "modified_datetime";
    public static final String COLUMN_NAME_USER_REG_DATE = "reg_date";
    public static final String COLUMN_NAME_USER_MODIFIED_DATE = "modified_date";
    public static final String COLUMN_NAME_USER_PROFILE_PIC_NAME = "user_profile_pic_name";
    public static final String COLUMN_NAME_USER_IS_EMAIL_VERIFIED = "is_email_verified";
    /**
     * Same "org_id" text as COLUMN_NAME_ORG_ID, so the two constants are interchangeable wherever
     * the key is looked up.
     */
    public static final String COLUMN_NAME_USER_ORG_ID = "org_id";

    public static final String COLUMN_NAME_OTP = "otp";
    public static final String COLUMN_NAME_OTP_ID = "otp_id";
    public static final String COLUMN_NAME_OTP_TYPE = "otp_type";
    public static final String COLUMN_NAME_DEVICE = "device";
    public static final String COLUMN_NAME_DEVICE_TYPE = "device_type";
    public static final String COLUMN_NAME_CONTAINER_MAP = "container_map";
    /**
     * Allowed user_type values; USER_TYPE below holds the same "edoctor" text as
     * COLUMN_VALUE_USER_TYPE_EDOCTOR.
     */
    public static final String COLUMN_VALUE_USER_TYPE_EDOCTOR = "edoctor";
    public static final String COLUMN_VALUE_USER_TYPE_EGENERAL = "egeneral";

    /**
     * Same strings as COLUMN_NAME_USER_TYPE and COLUMN_VALUE_USER_TYPE_EDOCTOR, so changing one
     * pair without the other would make them disagree.
     */
    public static final String COLUMN_USER_TYPE = "user_type";
    public static final String USER_TYPE = "edoctor";


    public static final String COLUMN_NAME_ORG_ID = "org_id";
    public static final String COLUMN_NAME_ORG_INTERNAL_ID = "org_internal_id";
    public static final String COLUMN_NAME_ORG_NAME = "org_name";
    public static final String COLUMN_NAME_ORG_DESCRIPTION = "description";
    public static final String COLUMN_NAME_ORG_INDUSTRY_TYPE = "industry_type";
    public static final String COLUMN_NAME_ORG_COUNTRY = "country";
    public static final String COLUMN_NAME_ORG_EMAIL = "email";
    public static final String COLUMN_NAME_ORG_MOBILE_ISD = "mobile_isd";
    public static final String COLUMN_NAME_ORG_MOBILE_NUMBER = "mobile_number";
    public static final String COLUMN_NAME_ORG_OFC_PHONE_ISD = "ofc_phone_isd";
    public static final String COLUMN_NAME_ORG_OFC_PHONE_STD = "ofc_phone_std";
    public static final String COLUMN_NAME_ORG_OFC_PHONE_NUMBER = "ofc_phone_number";
    public static final String COLUMN_NAME_ORG_TAX_NAME = "tax_name";
    public static final String COLUMN_NAME_ORG_TAX_NUMBER = "tax_number";
    public static final String COLUMN_NAME_ORG_ADDRESS = "address";
    public static final String COLUMN_NAME_ORG_CITY = "city";
    /**
     * The longitude key text is literally "lang", so readers must go through this constant instead
     * of assuming "lon" or "lng".
     */
    public static final String COLUMN_NAME_ORG_LATITUDE = "lat";
    public static final String COLUMN_NAME_ORG_LONGITUDE = "lang";
    public static final String COLUMN_NAME_ORG_IS_COMPANY = "is_company";
    public static final String COLUMN_NAME_ORG_PROFILE_PIC_NAME = "profile_pic_name";
    public static final String COLUMN_NAME_ORG_REG_DATETIME = "reg_datetime";
    public static final String COLUMN_NAME_ORG_MODIFIED_DATETIME = "modified_datetime";

    public static final String COLUMN_NAME_ORG_REG_DATE = "reg_date";
    public static final String COLUMN_NAME_ORG_MODIFIED_DATE = "modified_date";

    /**
     * Preference keys for the stored country code and language.
     */
    public static final String COUNTRY_CODE_KEY_SHAREDPREF = "country_code";
    public static final String USER_LANGUAGE_KEY_SHAREDPREF = "language";

    /**
     * "IN" is in the same two-letter form that Country.code gets from Locale.getCountry, so it can
     * be matched against that list; "91" is plain digits like India's row in getIsdcodes, without
     * the plus sign some rows carry.
     */
    public static final String DEFAULT_VALUE_COUNTRY = "IN";
    public static final String DEFAULT_VALUE_ISD = "91";
    public static final String DEFAULT_VALUE_TAX_NAME = "GST";
    /**
     * "NA" is a real non-empty string, so a check for a missing value must test for this text as
     * well as for null or empty.
     */
    public static final String DEFAULT_VALUE_NA = "NA";


    //Location
    public static final String LOCATION_SHARED_PREF_KEY_LAT = "locationSharedLat";
    public static final String LOCATION_SHARED_PREF_KEY_LON = "locationSharedLon";

    //Job List
    public static final String JOB_PERIOD_PERMANENT = "permanent";
    public static final String JOB_PERIOD_TEMPORARY = "temporary";
    public static final String JOB_PERIOD_ONDEMAND = "ondemand";
    public static final String JOB_EXP_FRESHER = "fresher";
    public static final String JOB_EXP_INTERN = "intern";
    public static final String JOB_EXP_EXPERIENCED = "experienced";
    public static final String JOB_EXP_ANY = "any";

    /**
     * Candidate filter labels are English phrases with spaces and capitals, unlike the lowercase
     * key strings above; the header ends in an ellipsis.
     */
    public static final String CANDIDATE_RESTRICTION_HEADER = "Allow Candidates Only With Specified...";
    public static final String CANDIDATE_RESTRICTION_LOCATION = "Location/Willing to relocate";
    public static final String CANDIDATE_RESTRICTION_EXPERIENCE = "Experience";
    public static final String CANDIDATE_RESTRICTION_INDUSTRY = "Industry";
    public static final String CANDIDATE_RESTRICTION_NOTICE_PERIOD = "Notice Period";
    public static final String CANDIDATE_RESTRICTION_SKILLS = "Skills";

    /**
     * Salary steps, 16 values ascending from 0 to 150; index i here and in
     * strArraySalaryInMonthsForPin describe the same step, e.g. index 3 gives 10 and "10k", so the
     * two arrays must keep equal length and order.
     */
    public static final int[] intArraySalaryInMonths = {0, 3, 5, 10, 15, 20, 25, 30, 35, 40, 45, 50, 75, 100, 125, 150};
    /**
     * Text labels for the salary steps, each value with a "k" suffix except "0"; a position picks
     * its label by the same index as the number.
     */
    public static final String[] strArraySalaryInMonthsForPin = {"0", "3k", "5k", "10k", "15k", "20k", "25k", "30k",
            "35k", "40k", "45k", "50k", "75k", "100k", "125k", "150k"};
    /**
     * Experience steps 0 to 15, 16 entries where each value equals its index, so position 7 means
     * 7; adding a step breaks that equality unless values stay consecutive.
     */
    public static final int[] intArrayExperienceInYrs = {0, 1, 2, 3, 4, 5, 6, 7, 8, 9, 10, 11, 12, 13, 14, 15};

    /**
     * Key text "contact_us"; it has no final modifier, so unlike its neighbours it is not a
     * compile-time constant and cannot be used as a switch case label.
     */
    public static String CONTACT_US = "contact_us";

    // Queue Limit
    public static final int QUEUE_LIMIT_MIN = 10;
    public static final int QUEUE_LIMIT_MAX = 1000;

    //    Calling After
    public static final int CALLING_AFTER_MIN = 0;
    public static final int CALLING_AFTER_MAX = 120;

    //    Duration
    public static final int DURATION_DEFAULT = 120;



    //IsdCode List
    public static List<IsdCode> getIsdcodes(){
        List<IsdCode> listIsdCode = new ArrayList<>();
        listIsdCode.add(new IsdCode("91", "India"));
        listIsdCode.add(new IsdCode("591", "Bolivia"));
        listIsdCode.add(new IsdCode("973", "Bahrain"));
        listIsdCode.add(new IsdCode("257", "Burundi"));
        listIsdCode.add(new IsdCode("229", "Benin"));
        listIsdCode.add(new IsdCode("975", "Bhutan"));
        // Codes come in two forms: plain digits like "91" and prefixed, hyphenated forms like
        // "+1-876" or "+44-1534"; Integer.parseInt succeeds on "91" but throws
        // NumberFormatException on "+1-876", so code that reads the code as a number must handle
        // both.
        listIsdCode.add(new IsdCode("+1-876", "Jamaica"));
        listIsdCode.add(new IsdCode("267", "Botswana"));
        listIsdCode.add(new IsdCode("685", "Samoa"));
        // Codes are not unique: 599 appears here and again for Netherlands Antilles and a second
        // Curacao row, so a lookup by code can return several countries and one by name can return
        // several rows.
        listIsdCode.add(new IsdCode("599", "Curacao"));
        listIsdCode.add(new IsdCode("55", "Brazil"));
        listIsdCode.add(new IsdCode("+1-242", "Bahamas"));
        listIsdCode.add(new IsdCode("+44-1534", "Jersey"));
        listIsdCode.add(new IsdCode("375", "Belarus"));
        listIsdCode.add(new IsdCode("501", "Belize"));
        // More shared codes make code-to-country lookup ambiguous: 7 is on both the Kazakhstan and
        // Russia rows, and 61 on Cocos (Keeling) Islands and Australia.
        listIsdCode.add(new IsdCode("7", "Kazakhstan"));
        listIsdCode.add(new IsdCode("250", "Rwanda"));
        listIsdCode.add(new IsdCode("381", "Serbia"));
        listIsdCode.add(new IsdCode("670", "Timor-Leste"));
        listIsdCode.add(new IsdCode("262", "Mayotte"));
        listIsdCode.add(new IsdCode("993", "Turkmenistan"));
        listIsdCode.add(new IsdCode("992", "Tajikistan"));
        listIsdCode.add(new IsdCode("40", "Romania"));
        listIsdCode.add(new IsdCode("690", "Tokelau"));
        listIsdCode.add(new IsdCode("245", "Guinea-Bissau"));
        listIsdCode.add(new IsdCode("+1-671", "Guam"));
        listIsdCode.add(new IsdCode("502", "Guatemala"));
        listIsdCode.add(new IsdCode("30", "Greece"));
        listIsdCode.add(new IsdCode("240", "Equatorial Guinea"));
        listIsdCode.add(new IsdCode("590", "Saint Barthélemy,Saint Martin"));
        listIsdCode.add(new IsdCode("81", "Japan"));
        listIsdCode.add(new IsdCode("592", "Guyana"));
        listIsdCode.add(new IsdCode("+44-1481", "Guernsey"));
        listIsdCode.add(new IsdCode("594", "French Guiana"));
        listIsdCode.add(new IsdCode("995", "Georgia"));
        listIsdCode.add(new IsdCode("+1-473", "Grenada"));
        listIsdCode.add(new IsdCode("44", "United Kingdom"));
        listIsdCode.add(new IsdCode("241", "Gabon"));
        listIsdCode.add(new IsdCode("503", "El Salvador"));
        listIsdCode.add(new IsdCode("224", "Guinea"));
        listIsdCode.add(new IsdCode("220", "Gambia"));
        listIsdCode.add(new IsdCode("299", "Greenland"));
        listIsdCode.add(new IsdCode("350", "Gibraltar"));
        listIsdCode.add(new IsdCode("233", "Ghana"));
        listIsdCode.add(new IsdCode("968", "Oman"));
        listIsdCode.add(new IsdCode("216", "Tunisia"));
        listIsdCode.add(new IsdCode("962", "Jordan"));
        listIsdCode.add(new IsdCode("385", "Croatia"));
        listIsdCode.add(new IsdCode("509", "Haiti"));
        listIsdCode.add(new IsdCode("36", "Hungary"));
        listIsdCode.add(new IsdCode("852", "Hong Kong"));
        listIsdCode.add(new IsdCode("504", "Honduras"));
        listIsdCode.add(new IsdCode("58", "Venezuela"));
        // This code string has three hyphen-separated parts, "+1", "7871" and "939", so splitting
        // on hyphens yields three pieces rather than two.
        listIsdCode.add(new IsdCode("+1-7871-939", "Puerto Rico"));
        listIsdCode.add(new IsdCode("970", "Palestine"));
        listIsdCode.add(new IsdCode("680", "Palau"));
        listIsdCode.add(new IsdCode("351", "Portugal"));
        listIsdCode.add(new IsdCode("47", "Norway"));
        listIsdCode.add(new IsdCode("595", "Paraguay"));
        listIsdCode.add(new IsdCode("964", "Iraq"));
        listIsdCode.add(new IsdCode("507", "Panama"));
        listIsdCode.add(new IsdCode("689", "French Polynesia"));
        listIsdCode.add(new IsdCode("675", "Papua New Guinea"));
        listIsdCode.add(new IsdCode("51", "Peru"));
        listIsdCode.add(new IsdCode("92", "Pakistan"));
        listIsdCode.add(new IsdCode("63", "Philippines"));
        // A prefixed code with no hyphen, "+870", so the plus sign does not always come with a
        // hyphenated area part.
        listIsdCode.add(new IsdCode("+870", "Inmarsat SNAC"));
        listIsdCode.add(new IsdCode("48", "Poland"));
        listIsdCode.add(new IsdCode("508", "Saint Pierre and Miquelon"));
        listIsdCode.add(new IsdCode("260", "Zambia"));
        listIsdCode.add(new IsdCode("212", "WesternSahara"));
        listIsdCode.add(new IsdCode("372", "Estonia"));
        listIsdCode.add(new IsdCode("20", "Egypt"));
        listIsdCode.add(new IsdCode("27", "South Africa"));
        listIsdCode.add(new IsdCode("593", "Ecuador"));
        listIsdCode.add(new IsdCode("39", "Italy"));
        listIsdCode.add(new IsdCode("84", "Vietnam"));
        listIsdCode.add(new IsdCode("677", "Solomon Islands"));
        listIsdCode.add(new IsdCode("251", "Ethiopia"));
        listIsdCode.add(new IsdCode("252", "Somalia"));
        listIsdCode.add(new IsdCode("263", "Zimbabwe"));
        listIsdCode.add(new IsdCode("966", "Saudi Arabia"));
        listIsdCode.add(new IsdCode("34", "Spain"));
        listIsdCode.add(new IsdCode("291", "Eritrea"));
        listIsdCode.add(new IsdCode("382", "Montenegro"));
        listIsdCode.add(new IsdCode("373", "Moldova"));
        listIsdCode.add(new IsdCode("261", "Madagascar"));
        listIsdCode.add(new IsdCode("590", "Saint Martin"));
        listIsdCode.add(new IsdCode("212", "Morocco"));
        listIsdCode.add(new IsdCode("377", "Monaco"));
        listIsdCode.add(new IsdCode("998", "Uzbekistan"));
        listIsdCode.add(new IsdCode("95", "Myanmar"));
        listIsdCode.add(new IsdCode("223", "Mali"));
        listIsdCode.add(new IsdCode("853", "Macao"));
        listIsdCode.add(new IsdCode("976", "Mongolia"));
        listIsdCode.add(new IsdCode("692", "Marshall Islands"));
        listIsdCode.add(new IsdCode("389", "Macedonia"));
        listIsdCode.add(new IsdCode("230", "Mauritius"));
        listIsdCode.add(new IsdCode("356", "Malta"));
        listIsdCode.add(new IsdCode("265", "Malawi"));
        listIsdCode.add(new IsdCode("960", "Maldives"));
        listIsdCode.add(new IsdCode("596", "FrenchAntilles, Martinique"));
        listIsdCode.add(new IsdCode("+1-670", "Northern Mariana Islands"));
        listIsdCode.add(new IsdCode("+1-664", "Montserrat"));
        listIsdCode.add(new IsdCode("222", "Mauritania"));
        listIsdCode.add(new IsdCode("+44-1624", "Isle of Man"));
        listIsdCode.add(new IsdCode("256", "Uganda"));
        listIsdCode.add(new IsdCode("255", "Tanzania"));
        listIsdCode.add(new IsdCode("60", "Malaysia"));
        listIsdCode.add(new IsdCode("52", "Mexico"));
        listIsdCode.add(new IsdCode("972", "Israel"));
        listIsdCode.add(new IsdCode("33", "France"));
        listIsdCode.add(new IsdCode("246", "British Indian Ocean Territory"));
        listIsdCode.add(new IsdCode("290", "Saint Helena"));
        listIsdCode.add(new IsdCode("358", "Finland"));
        listIsdCode.add(new IsdCode("679", "Fiji"));
        listIsdCode.add(new IsdCode("500", "Falkland Islands"));
        listIsdCode.add(new IsdCode("691", "Micronesia"));
        listIsdCode.add(new IsdCode("298", "Faroe Islands"));
        listIsdCode.add(new IsdCode("505", "Nicaragua"));
        listIsdCode.add(new IsdCode("31", "Netherlands"));
        // Norway's "47" row also appears earlier, so the list has exact repeated rows; Canada,
        // Mayotte and Curacao likewise each appear twice with identical values.
        listIsdCode.add(new IsdCode("47", "Norway"));
        listIsdCode.add(new IsdCode("264", "Namibia"));
        listIsdCode.add(new IsdCode("678", "Vanuatu"));
        listIsdCode.add(new IsdCode("687", "New Caledonia"));
        listIsdCode.add(new IsdCode("227", "Niger"));
        listIsdCode.add(new IsdCode("672", "Antarctica"));
        listIsdCode.add(new IsdCode("234", "Nigeria"));
        listIsdCode.add(new IsdCode("64", "New Zealand"));
        listIsdCode.add(new IsdCode("977", "Nepal"));
        listIsdCode.add(new IsdCode("674", "Nauru"));
        listIsdCode.add(new IsdCode("683", "Niue"));
        listIsdCode.add(new IsdCode("682", "CookIslands"));
        listIsdCode.add(new IsdCode("225", "IvoryCoast"));
        listIsdCode.add(new IsdCode("41", "Switzerland"));
        listIsdCode.add(new IsdCode("57", "Colombia"));
        listIsdCode.add(new IsdCode("86", "China"));
        listIsdCode.add(new IsdCode("237", "Cameroon"));
        listIsdCode.add(new IsdCode("56", "Chile"));
        listIsdCode.add(new IsdCode("61", "Cocos (Keeling) Islands"));
        listIsdCode.add(new IsdCode("1", "Canada"));
        listIsdCode.add(new IsdCode("242", "Republic Of The Congo"));
        listIsdCode.add(new IsdCode("236", "Central African Republic"));
        listIsdCode.add(new IsdCode("243", "Democratic Republic Of The Congo"));
        listIsdCode.add(new IsdCode("420", "Czech Republic"));
        listIsdCode.add(new IsdCode("357", "Cyprus"));
        listIsdCode.add(new IsdCode("61", "Australia"));
        listIsdCode.add(new IsdCode("506", "Costa Rica"));
        listIsdCode.add(new IsdCode("599", "Netherlands Antilles"));
        listIsdCode.add(new IsdCode("238", "CapeVerde"));
        listIsdCode.add(new IsdCode("53", "Cuba"));
        listIsdCode.add(new IsdCode("268", "Swaziland"));
        listIsdCode.add(new IsdCode("963", "Syria"));
        listIsdCode.add(new IsdCode("599", "Curacao"));
        listIsdCode.add(new IsdCode("996", "Kyrgyzstan"));
        listIsdCode.add(new IsdCode("254", "Kenya"));
        listIsdCode.add(new IsdCode("211", "South Sudan"));
        listIsdCode.add(new IsdCode("597", "Suriname"));
        listIsdCode.add(new IsdCode("686", "Kiribati"));
        listIsdCode.add(new IsdCode("855", "Cambodia"));
        listIsdCode.add(new IsdCode("+1-869", "Saint Kitts And Nevis"));
        listIsdCode.add(new IsdCode("269", "Comoros"));
        listIsdCode.add(new IsdCode("239", "São Tomé and Príncipe"));
        listIsdCode.add(new IsdCode("421", "Slovakia"));
        listIsdCode.add(new IsdCode("82", "South Korea"));
        listIsdCode.add(new IsdCode("386", "Slovenia"));
        listIsdCode.add(new IsdCode("850", "North Korea"));
        listIsdCode.add(new IsdCode("965", "Kuwait"));
        listIsdCode.add(new IsdCode("221", "Senegal"));
        listIsdCode.add(new IsdCode("378", "San Marino"));
        listIsdCode.add(new IsdCode("232", "Sierra Leone"));
        listIsdCode.add(new IsdCode("248", "Seychelles"));
        listIsdCode.add(new IsdCode("7", "Russia"));
        listIsdCode.add(new IsdCode("+1-345", "Cayman Islands"));
        listIsdCode.add(new IsdCode("65", "Singapore"));
        listIsdCode.add(new IsdCode("46", "Sweden"));
        listIsdCode.add(new IsdCode("249", "Sudan"));
        listIsdCode.add(new IsdCode("+1-8091-829", "Dominican Republic Country Code"));
        listIsdCode.add(new IsdCode("+1-767", "Dominica Country"));
        listIsdCode.add(new IsdCode("253", "Djibouti"));
        listIsdCode.add(new IsdCode("45", "Denmark"));
        listIsdCode.add(new IsdCode("+1-284", "British Virgin Islands"));
        listIsdCode.add(new IsdCode("49", "Germany"));
        listIsdCode.add(new IsdCode("967", "Yemen"));
        listIsdCode.add(new IsdCode("213", "Algeria"));
        // Second identical Canada row; a picker built from this list shows Canada twice unless the
        // caller removes duplicates.
        listIsdCode.add(new IsdCode("1", "Canada"));
        listIsdCode.add(new IsdCode("598", "Uruguay"));
        listIsdCode.add(new IsdCode("262", "Mayotte"));
        listIsdCode.add(new IsdCode("961", "Lebanon"));
        listIsdCode.add(new IsdCode("+1-758", "Saint Lucia"));
        listIsdCode.add(new IsdCode("856", "Laos"));
        listIsdCode.add(new IsdCode("688", "Tuvalu"));
        listIsdCode.add(new IsdCode("886", "Taiwan"));
        listIsdCode.add(new IsdCode("+1-868", "Trinidad And Tobago"));
        listIsdCode.add(new IsdCode("90", "Turkey"));
        listIsdCode.add(new IsdCode("94", "Sri Lanka"));
        listIsdCode.add(new IsdCode("423", "Liechtenstein"));
        listIsdCode.add(new IsdCode("371", "Latvia"));
        listIsdCode.add(new IsdCode("676", "Tonga"));
        listIsdCode.add(new IsdCode("370", "Lithuania"));
        listIsdCode.add(new IsdCode("352", "Luxembourg"));
        listIsdCode.add(new IsdCode("231", "Liberia"));
        listIsdCode.add(new IsdCode("266", "Lesotho"));
        listIsdCode.add(new IsdCode("66", "Thailand"));
        listIsdCode.add(new IsdCode("228", "Togo"));
        listIsdCode.add(new IsdCode("235", "Chad"));
        listIsdCode.add(new IsdCode("+1-649", "Turks And Caicos Islands"));
        listIsdCode.add(new IsdCode("218", "Libya"));
        listIsdCode.add(new IsdCode("379", "Vatican"));
        listIsdCode.add(new IsdCode("+1-784", "The Saint Vincent And The Grenadines"));
        listIsdCode.add(new IsdCode("971", "United Arab Emirates"));
        listIsdCode.add(new IsdCode("376", "Andorra"));
        listIsdCode.add(new IsdCode("+1-268", "Antigua And Barbuda"));
        listIsdCode.add(new IsdCode("93", "Afghanistan"));
        listIsdCode.add(new IsdCode("+1-264", "Anguilla"));
        listIsdCode.add(new IsdCode("+1-340", "U.S. Virgin Islands"));
        listIsdCode.add(new IsdCode("354", "Iceland"));
        listIsdCode.add(new IsdCode("98", "Iran"));
        listIsdCode.add(new IsdCode("374", "Armenia"));
        listIsdCode.add(new IsdCode("355", "Albania"));
        listIsdCode.add(new IsdCode("244", "Angola"));
        listIsdCode.add(new IsdCode("+1-684", "American Samoa"));
        listIsdCode.add(new IsdCode("54", "Argentina"));
        listIsdCode.add(new IsdCode("43", "Austria"));
        listIsdCode.add(new IsdCode("297", "Aruba"));
        listIsdCode.add(new IsdCode("+358-18", "Aland Islands"));
        listIsdCode.add(new IsdCode("994", "Azerbaijan"));
        listIsdCode.add(new IsdCode("353", "Ireland"));
        listIsdCode.add(new IsdCode("62", "Indonesia"));
        listIsdCode.add(new IsdCode("380", "Ukraine"));
        listIsdCode.add(new IsdCode("974", "Qatar"));
        listIsdCode.add(new IsdCode("258", "Mozambique"));
        return listIsdCode;
    }

}
