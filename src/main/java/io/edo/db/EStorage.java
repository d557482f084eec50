/*
 * Realm object holding a storage quota as nullable longs: bytes in total, bytes used, and files
 * stored. Its helpers turn these into available and used byte counts, readable size strings and
 * whole percentages. A missing value counts as zero for numbers and as an empty string for the
 * text forms.
 */
package io.edo.db;

import io.edo.utils.FileInfo;
import io.realm.RealmObject;

public class EStorage extends RealmObject {

    private Long quotaTotal;
    private Long quotaUsed;
    private Long filesStored;

    public Long getFilesStored() {
        return filesStored;
    }

    public void setFilesStored(Long filesStored) {
        this.filesStored = filesStored;
    }

    public Long getQuotaTotal() {
        return quotaTotal;
    }

    public void setQuotaTotal(Long quotaTotal) {
        this.quotaTotal = quotaTotal;
    }

    public Long getQuotaUsed() {
        return quotaUsed;
    }

    public void setQuotaUsed(Long quotaUsed) {
        this.quotaUsed = quotaUsed;
    }

    /**
     * Gives 0 unless both total and used are known. For example, a total of 1000 and 250 used give
     * 750.
     */
    public long getAvailable() {
        long a = 0;
        if(quotaTotal != null && quotaUsed != null) {
            a = quotaTotal - quotaUsed;
        }
        return a;
    }

    public long getUsed() {
        long a = 0;
        if(quotaUsed != null) {
            a = quotaUsed;
        }
        return a;
    }

    public String getHumanReadableAvailable() {
        return FileInfo.humanReadableByteCount(getAvailable());
    }

    public String getHumanReadableUsed() {
        String u = "";
        if(quotaUsed != null) {
            u = FileInfo.humanReadableByteCount(quotaUsed);
        }
        return u;
    }

    public String getHumanReadableTotal() {
        String u = "";
        if(quotaTotal != null) {
            u = FileInfo.humanReadableByteCount(quotaTotal);
        }
        return u;
    }

    /**
     * The percentage is truncated toward zero: 750 available of 1000 gives 75, and 333 of 1000
     * gives 33. With quotaUsed missing, the available amount counts as 0, so the result is 0.
     */
    public int getAvailablePercent() {
        int aP = 0;
        if(quotaTotal != null) {
            float a = (float)getAvailable();
            float p = a / quotaTotal;
            p *= 100;
            aP = (int)p;
        }
        return aP;
    }

    /**
     * Same computation for the used share. A null quotaUsed counts as 0 bytes used, so the result
     * is 0 percent.
     */
    public int getUsedPercent() {
        int aU = 0;
        if(quotaTotal != null) {
            float a = (float)getUsed();
            float p = a / quotaTotal;
            p *= 100;
            aU = (int)p;
        }
        return aU;
    }
}
