package io.heap.core.support

/**
 * Exception signalling invalid parameters.
 */
public class InvalidParametersException() : Exception()
