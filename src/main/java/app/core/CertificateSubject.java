/*
 * Serializable bean holding free-text certificate subject fields plus an enabled flag. Every
 * string field starts as "", so its getter returns "" until its setter runs, and setters store
 * whatever they are given, null included. enabled is set from text: only a case-insensitive "true"
 * turns it on. CertificateRequests reads a subset of these getters when building the subject name.
 */
package app.core;

import java.io.Serializable;

public final class CertificateSubject implements Serializable {

    /**
     * Empty defaults keep getters from returning null for fields never set.
     */
    private String commonName = "";
    private String email = "";
    private String organization = "";
    private String country = "";
    private String locality = "";
    private String state = "";
    private String street = "";
    private String postalCode = "";
    private String phone = "";
    /**
     * Stays false unless setEnabled receives "true" in any letter case.
     */
    private boolean enabled = false;
    private String department = "";
    private String title = "";
    private String givenName = "";
    private String surname = "";
    private String nickname = "";
    private String serialNumber = "";
    private String address = "";
    private String city = "";
    private String fax = "";
    private String website = "";
    private String mobile = "";
    private String region = "";
    private String timezone = "";
    private String language = "";
    private String description = "";

    /**
     * Read by CertificateRequests as the second T attribute.
     */
    public final String getCommonName() {
        return commonName;
    }

    /**
     * Any other text, e.g. "yes" or "1", clears the flag. A null argument throws
     * NullPointerException, since equalsIgnoreCase is called on it.
     */
    public final void setEnabled(String enabled) {
        if (enabled.equalsIgnoreCase("true")) {
            this.enabled = true;
        } else {
            this.enabled = false;
        }
    }

    public final String getState() { return state; }

    public final boolean isEnabled() {
        return enabled;
    }

    public final void setDescription(String description) {
        this.description = description;
    }

    public final void setNickname(String nickname) {
        this.nickname = nickname;
    }

    public final void setTitle(String title) {
        this.title = title;
    }

    public final void setCity(String city) {
        this.city = city;
    }

    public final void setRegion(String region) {
        this.region = region;
    }

    public final void setTimezone(String timezone) {
        this.timezone = timezone;
    }

    public final void setSerialNumber(String serialNumber) {
        this.serialNumber = serialNumber;
    }

    public final void setDepartment(String department) {
        this.department = department;
    }

    public final void setGivenName(String givenName) {
        this.givenName = givenName;
    }

    public final void setSurname(String surname) {
        this.surname = surname;
    }

    public final void setWebsite(String website) {
        this.website = website;
    }

    public final void setMobile(String mobile) {
        this.mobile = mobile;
    }

    public final void setLanguage(String language) {
        this.language = language;
    }

    public final void setAddress(String address) {
        this.address = address;
    }

    public final void setFax(String fax) {
        this.fax = fax;
    }

    /**
     * No trimming or validation is done; the given string is stored as-is.
     */
    public final void setCommonName(String commonName) {
        this.commonName = commonName;
    }

    public final void setOrganization(String organization) {
        this.organization = organization;
    }

    public final void setLocality(String locality) {
        this.locality = locality;
    }

    public final String getDescription() {
        return description;
    }

    public final void setStreet(String street) {
        this.street = street;
    }

    /**
     * Read by CertificateRequests as the CN attribute.
     */
    public final String getNickname() {
        return nickname;
    }

    public final void setPhone(String phone) {
        this.phone = phone;
    }

    /**
     * Read by CertificateRequests as the C attribute.
     */
    public final String getTitle() {
        return title;
    }

    public final void setPostalCode(String postalCode) {
        this.postalCode = postalCode;
    }

    /**
     * Read by CertificateRequests as the POSTAL_CODE attribute.
     */
    public final String getCity() {
        return city;
    }

    public final void setCountry(String country) {
        this.country = country;
    }

    public final String getRegion() {
        return region;
    }

    public final void setEmail(String email) {
        this.email = email;
    }

    public final String getTimezone() {
        return timezone;
    }

    public final void setState(String state) {
        this.state = state;
    }

    /**
     * Read by CertificateRequests as the STREET attribute.
     */
    public final String getSerialNumber() {
        return serialNumber;
    }

    public final String getDepartment() {
        return department;
    }

    /**
     * Read by CertificateRequests as the O attribute.
     */
    public final String getGivenName() {
        return givenName;
    }

    /**
     * Read by CertificateRequests as the OU attribute.
     */
    public final String getSurname() {
        return surname;
    }

    /**
     * Read by CertificateRequests as the ST attribute.
     */
    public final String getWebsite() {
        return website;
    }

    public final String getMobile() {
        return mobile;
    }

    public final String getLanguage() {
        return language;
    }

    /**
     * Read by CertificateRequests as the L attribute.
     */
    public final String getAddress() {
        return address;
    }

    /**
     * Read by CertificateRequests as the first T attribute.
     */
    public final String getFax() {
        return fax;
    }

    public final String getOrganization() {
        return organization;
    }

    public final String getLocality() {
        return locality;
    }

    public final String getStreet() {
        return street;
    }

    public final String getPhone() {
        return phone;
    }

    public final String getPostalCode() {
        return postalCode;
    }

    public final String getCountry() {
        return country;
    }

    public final String getEmail() {
        return email;
    }
}
