/*
 * Request error subtype that adds no fields or behaviour of its own.
 */
package com.gardetra.api.error;

public class NotAcceptableError extends RequestError {
    // 406
}
