/*
 * A plain holder for eleven profile strings, each with a getter that returns the field and a
 * setter that overwrites it, with no checks or conversion. Because the fields are also public,
 * callers can read or assign them directly and skip the accessors.
 */
package com.ralrelix.replyme.supports;

public class GetSetSqlHelper {
    /**
     * Every field starts as null, so a getter returns null until its setter or a direct assignment
     * has run.
     */
    public String profileID;
    public String profileAuthKey;
    public String profileLoginCheck;
    public String profileName;
    public String profileDob;
    public String profileSex;
    public String profileProficiency;
    public String profileInterests;
    public String profileAddress;
    public String profileImgUrl;
    public String profileDescription;

    public String getProfileID() {
        return profileID;
    }

    public void setProfileID(String profileID) {
        this.profileID = profileID;
    }

    public String getProfileAuthKey() {
        return profileAuthKey;
    }

    /**
     * Stores the key exactly as given, including null or an empty string, and replaces any earlier
     * value.
     */
    public void setProfileAuthKey(String profileAuthKey) {
        this.profileAuthKey = profileAuthKey;
    }

    public String getProfileLoginCheck() {
        return profileLoginCheck;
    }

    public void setProfileLoginCheck(String profileLoginCheck) {
        this.profileLoginCheck = profileLoginCheck;
    }

    public String getProfileName() {
        return profileName;
    }

    public void setProfileName(String profileName) {
        this.profileName = profileName;
    }

    public String getProfileDob() {
        return profileDob;
    }

    public void setProfileDob(String profileDob) {
        this.profileDob = profileDob;
    }

    public String getProfileSex() {
        return profileSex;
    }

    public void setProfileSex(String profileSex) {
        this.profileSex = profileSex;
    }

    public String getProfileProficiency() {
        return profileProficiency;
    }

    public void setProfileProficiency(String profileProficiency) {
        this.profileProficiency = profileProficiency;
    }

    public String getProfileInterests() {
        return profileInterests;
    }

    public void setProfileInterests(String profileInterests) {
        this.profileInterests = profileInterests;
    }

    public String getProfileAddress() {
        return profileAddress;
    }

    public void setProfileAddress(String profileAddress) {
        this.profileAddress = profileAddress;
    }

    public String getProfileImgUrl() {
        return profileImgUrl;
    }

    public void setProfileImgUrl(String profileImgUrl) {
        this.profileImgUrl = profileImgUrl;
    }

    public String getProfileDescription() {
        return profileDescription;
    }

    public void setProfileDescription(String profileDescription) {
        this.profileDescription = profileDescription;
    }
}
