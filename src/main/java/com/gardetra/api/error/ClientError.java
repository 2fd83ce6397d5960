package com.gardetra.api.error;

/**
 * User forbidden from actions due to their situation (suspended, credit card or address needed etc.).
 */
public class ClientError {
}
