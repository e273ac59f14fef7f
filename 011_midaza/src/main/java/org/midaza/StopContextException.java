package org.midaza;

/** Thrown to stop the context whose component raised it.
 *
 */
public class StopContextException extends RuntimeException {
}
