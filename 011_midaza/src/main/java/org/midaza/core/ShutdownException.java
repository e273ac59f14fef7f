package org.midaza.core;

/** Thrown in a runtime thread when the runtime is shutting down.
 *
 */
public class ShutdownException extends RuntimeException {
}
