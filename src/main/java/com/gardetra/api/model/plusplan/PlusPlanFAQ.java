package com.gardetra.api.model.plusplan;

import com.google.gson.annotations.SerializedName;

/*
  "faqs": [
    {
      "question": "...",
      "answer": "..."
    }
  ]
*/

/**
 * One question and answer of the Plus plans FAQ list.
 */
public class PlusPlanFAQ {

    /**
     * These keys match the JSON above. A missing key leaves its field null.
     */
    @SerializedName("question")
    private String mQuestion;

    @SerializedName("answer")
    private String mAnswer;

    public String getQuestion() {
        return mQuestion;
    }

    public String getAnswer() {
        return mAnswer;
    }

    @Override
    public String toString() {
        // An unset field prints as null.
        return new StringBuilder().append("Question: ").append(mQuestion)
                .append(", answer: ").append(mAnswer).toString();
    }

}
