package com.gardetra.api.error;

/**
 * Resource is protected and the current session does not have proper authorization.
 */
public class UnauthorizedError extends RequestError {
    // 401
}
