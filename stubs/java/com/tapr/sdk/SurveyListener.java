/** Stand-in for the TapResearch SDK's SurveyListener: the type of showSurveyWall's listener (the app passes null). */
package com.tapr.sdk;

public interface SurveyListener {
}
