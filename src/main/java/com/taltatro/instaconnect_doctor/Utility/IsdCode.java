/*
 * Pairs a dialling code with its country name, both public and mutable.
 */
package com.taltatro.instaconnect_doctor.Utility;

public class IsdCode {
    public String code;
    public String country;

    public IsdCode(String code, String country) {
        this.code = code;
        this.country = country;
    }
}
