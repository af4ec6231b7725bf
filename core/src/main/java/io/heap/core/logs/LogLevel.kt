package io.heap.core.logs

/**
 * Log level, used to control the amount of logging.
 * This also extends Comparable, so log levels can be compared to define which logs to print.
 */
public enum class LogLevel { NONE, ERROR, WARN, INFO, DEBUG, TRACE }
