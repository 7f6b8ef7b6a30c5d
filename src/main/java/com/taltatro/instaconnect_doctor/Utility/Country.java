/*
 * Builds a list of every country the JDK's Locale knows, each with its three-letter ISO code,
 * two-letter code and display name, dropping any entry where one of the three is empty and sorting
 * the rest by name with a Collator.
 */
package com.taltatro.instaconnect_doctor.Utility;

import java.text.Collator;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;

public class Country {
    public String iso;
    public String code;
    public String name;

    Country(String iso, String code, String name) {
        this.iso = iso;
        this.code = code;
        this.name = name;
    }

    @Override
    public String toString() {
        // E.g. "IND - IN - INDIA" when the display language is English.
        return iso + " - "
                + code +" - "
                + name.toUpperCase();
    }


    public static List<Country> getAllCountries(){
        List<Country> countries = new ArrayList<>();

        for (String countryCode : Locale.getISOCountries()) {
            Locale locale = new Locale("en", countryCode);
            String iso = locale.getISO3Country();
            String code = locale.getCountry();
            // getDisplayCountry with no argument names the country in the default display locale,
            // so names and their sort order change with the device language.
            String name = locale.getDisplayCountry();
            if (!"".equals(iso) && !"".equals(code) && !"".equals(name)) {
                countries.add(new Country(iso, code, name));
            }
        }

        Collections.sort(countries, new CountryComparator());
        return countries;
    }

    private static class CountryComparator implements Comparator<Country> {

        private Comparator<Object> comparator = Collator.getInstance();

        @Override
        public int compare(Country a, Country b) {
            return comparator.compare(a.name, b.name);
        }

    }
}
