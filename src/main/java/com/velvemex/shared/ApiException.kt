/*
 * Carries an HTTP status with a message; JsonMin uses status 0 for parse errors.
 */
package com.velvemex.shared

class ApiException(val httpStatus: Int, message: String) : Exception(message)
