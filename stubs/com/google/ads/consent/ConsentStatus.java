// Stand-in for the ad consent library's ConsentStatus (com.google.ads.consent, not served here):
// only the enum that AppSettings reads.
package com.google.ads.consent;

public enum ConsentStatus {
    UNKNOWN, NON_PERSONALIZED, PERSONALIZED
}
