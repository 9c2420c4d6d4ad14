package com.ei.inspect.exceptions;

/** The caller may not use the tablet API. */
public class APIAuthFailureException extends SecurityException {
}
