/*
 * Holds the plan catalogue response as Gson maps it: the list of plans, a label object that points
 * at featured plan ids, an eligibility date kept as an unparsed string, and the FAQ entries.
 * Getters return the stored references directly, and toString joins all four for logging.
 */
package com.gardetra.api.model.plusplan;

import com.google.gson.annotations.SerializedName;

import java.util.List;

public class AllPlusPlansDetails {

    @SerializedName("plans")
    private List<PlusPlanDetails> mPlansList;

    @SerializedName("labels")
    private PlusPlansLabels mPlanLabels;

    @SerializedName("enrollment_eligibility_date")
    private String mEligibilityDate;

    @SerializedName("faqs")
    private List<PlusPlanFAQ> mFAQList;

    public String getEligibilityDate() {
        return mEligibilityDate;
    }

    public List<PlusPlanFAQ> getFAQList() {
        return mFAQList;
    }

    public PlusPlansLabels getPlanLabels() {
        return mPlanLabels;
    }

    public List<PlusPlanDetails> getPlansList() {
        return mPlansList;
    }

    @Override
    public String toString() {
        // Appending a null field writes "null", so this also works on a partly filled response.
        return new StringBuilder().append("plans list: ").append(mPlansList)
                .append(", label: ").append(mPlanLabels)
                .append(", enrollment date: ").append(mEligibilityDate)
                .append(", faqs: ").append(mFAQList).toString();
    }

}
