/*
 * Known firmware revisions. A revision that is not listed, such as 1.1.0 in the tests, maps to
 * VERSION_NONE. The version also decides which code sensitivity level one sends.
 */
package com.valnora.mttrackit.enums;

/**
 * Firmware versions, each with the revision string that the tracker reports.
 */
public enum FinderVersionEnum {
    VERSION_NONE(""),
    VERSION1_0_71("1.0.71"),
    VERSION1_0_72("1.0.72"),
    VERSION1_0_73("1.0.73");

    private final String versionName;

    FinderVersionEnum(String versionName) {
        this.versionName = versionName;
    }

    public String getVersionName() {
        return versionName;
    }
}
