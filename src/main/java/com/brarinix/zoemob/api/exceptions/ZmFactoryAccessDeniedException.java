package com.brarinix.zoemob.api.exceptions;

/**
 * Thrown by the factories when the calling package may not use the API.
 */
public class ZmFactoryAccessDeniedException extends Exception {
}
