package org.midaza;

/** Failure reading the package repository.
 *
 */
public class RepositoryException extends Exception {
	public RepositoryException(String message) {
		super(message);
	}
}
