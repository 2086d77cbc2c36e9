package com.welnonia.meterReading.utils;

/**
 * Exception class
 */
public class eeException extends RuntimeException {
}
