package com.selvotro.sms.helpers;

import java.util.Set;

/**
 * Tracks which parts of a multipart SMS have reported a status.
 */
public final class MultipartSmsStatusTracker {
    private MultipartSmsStatusTracker() {
    }

    /**
     * @return true only after every unique part index in the range [0, total)
     *         has been reported.
     */
    public static boolean recordAndIsComplete(Set<String> reportedPartIndexes,
                                              int partIndex,
                                              int totalPartCount) {
        // A non-positive total or an out-of-range index is ignored and reports incomplete.
        if (totalPartCount <= 0 || partIndex < 0 || partIndex >= totalPartCount) {
            return false;
        }
        // A repeated part counts once. With total 3, reports 0, 2, 2, 1 return false, false,
        // false, true, and any later report returns true again.
        reportedPartIndexes.add(Integer.toString(partIndex));
        if (reportedPartIndexes.size() != totalPartCount) {
            return false;
        }
        // The size match alone is not proof, because the set may hold other strings.
        for (int index = 0; index < totalPartCount; index++) {
            if (!reportedPartIndexes.contains(Integer.toString(index))) {
                return false;
            }
        }
        return true;
    }
}
