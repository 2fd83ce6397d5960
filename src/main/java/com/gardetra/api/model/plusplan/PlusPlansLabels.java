/*
 * Maps the labels object to two plan ids, one for the best value plan and one for the popular
 * plan. Both are primitive ints, so a missing key reads as 0.
 */
package com.gardetra.api.model.plusplan;

import com.google.gson.annotations.SerializedName;

/*
  "labels": {
    "best_value_plan_id": 2,
    "popular_plan_id": 3
  }
*/

public class PlusPlansLabels {

    @SerializedName("best_value_plan_id")
    private int mBestValueId;

    @SerializedName("popular_plan_id")
    private int mPopularId;

    public int getBestValueId() {
        return mBestValueId;
    }

    public int getPopularId() {
        return mPopularId;
    }

    @Override
    public String toString() {
        return new StringBuilder().append("Best value id: ").append(mBestValueId)
                .append(", popular id: ").append(mPopularId).toString();
    }

}
