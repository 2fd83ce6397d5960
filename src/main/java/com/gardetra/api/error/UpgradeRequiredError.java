package com.gardetra.api.error;

/**
 * User needs to upgrade their app to the latest version to continue.
 */
public class UpgradeRequiredError extends RequestError {
    // 426
}
