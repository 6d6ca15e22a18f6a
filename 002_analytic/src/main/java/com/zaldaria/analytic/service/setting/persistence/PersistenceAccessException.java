/*
 * Checked failure raised when the settings store cannot be made ready.
 */
package com.zaldaria.analytic.service.setting.persistence;

public class PersistenceAccessException extends Exception {

    PersistenceAccessException(String message, Throwable cause) {
        super(message, cause);
    }
}
