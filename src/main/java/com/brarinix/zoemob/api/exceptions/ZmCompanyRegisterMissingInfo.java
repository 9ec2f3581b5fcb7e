package com.brarinix.zoemob.api.exceptions;

/**
 * Thrown when a company sign-up lacks a required field; the message names it.
 */
public class ZmCompanyRegisterMissingInfo extends Exception {

    public ZmCompanyRegisterMissingInfo(String message) {
        super(message);
    }
}
