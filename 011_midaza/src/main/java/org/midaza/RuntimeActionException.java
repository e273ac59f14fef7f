/*
 * Runtime action failure carrying a numeric error code from 800 to 858 and a message built from a
 * per-code template. Constructors given only a code, or a code plus format values, look the
 * template up with getMessageString and fill its %s slots with String.format; constructors given a
 * message use it directly. Every constructor passes the code through checkCode before handing it
 * to the superclass. Values written into a template between single quotes can later be read back
 * from the message with getFormatValue, so quotes inside string values are rewritten as double
 * quotes before formatting.
 */
package org.midaza;

import java.util.ArrayList;
import java.util.Arrays;

/** This is an exception thrown by runtime actions.
 *
 */
public class RuntimeActionException extends RuntimeErrorException {
	/**
	 * The codes are not contiguous: 803 to 810, 812 and 814 to 819 have no constant, so
	 * getMessageString gives those codes the generic fallback message.
	 */
	public final static int ACTION_ERROR = 800;
	public final static int LIBEXT_NOT_AVAILABLE = 801;
	public final static int MODULE_ERROR = 802;
	public final static int MODULE_RENAME_ERROR = 811;
	public final static int MODULE_MARKER_DELETE_ERROR = 813;
	public final static int DOWNLOAD_INCOMPLETE = 820;
	public final static int DOWNLOAD_LENGTH_ERROR = 821;
	public final static int DOWNLOAD_OPEN_ERROR = 822;
	public final static int DOWNLOAD_URL_NOT_FOUND = 823;
	public final static int DOWNLOAD_URL_INVALID = 824;
	public final static int DOWNLOAD_CREATE_ERROR = 825;
	public final static int DOWNLOAD_READ_ERROR = 826;
	public final static int DOWNLOAD_WRITE_ERROR = 827;
	public final static int DOWNLOAD_DATA_CLOSE_ERROR = 828;
	public final static int DOWNLOAD_FILE_CLOSE_ERROR = 829;
	public final static int PACKAGE_ERROR = 830;
	public final static int PACKAGE_NOT_FOUND = 831;
	public final static int PACKAGE_OPEN_ERROR = 832;
	public final static int PACKAGE_READ_ERROR = 833;
	public final static int PACKAGE_NO_MODULES = 834;
	public final static int PACKAGE_ALREADY_INSTALLED = 835;
	public final static int PACKAGE_NOT_REMOVABLE = 836;
	public final static int PACKAGE_ALREADY_REMOVED = 837;
	public final static int PACKAGE_NOT_UNDOABLE = 838;
	public final static int PACKAGE_DELETE_ERROR = 839;
	public final static int PACKAGE_RENAME_ERROR = 840;
	public final static int PACKAGE_MARKER_CREATE_ERROR = 841;
	public final static int PACKAGE_MARKER_DELETE_ERROR = 842;
	public final static int PACKAGE_NAME_ERROR = 843;
	public final static int PACKAGE_REMOVAL_REQUIRED = 844;
	public final static int PACKAGE_REQUIRES_ERROR = 845;
	public final static int PACKAGE_CONFLICT_ERROR = 846;
	public final static int PACKAGE_LATER_PREINSTALLED = 847;
	public final static int CONTEXT_UNKNOWN = 848;
	public final static int PACKAGE_UPDATE_ERROR = 849;
	public final static int PACKAGE_INTEGRITY_ERROR = 850;
	public final static int PACKAGE_INTEGRITY_MISSING = 851;
	public final static int MODULE_EXTRACT_ERROR = 852;
	public final static int PACKAGE_PLATFORM_CONFLICT = 853;
	public final static int PACKAGE_PRODUCT_CONFLICT = 854;
	public final static int PACKAGE_LICENSE_TYPE_CONFLICT = 855;
	public final static int MINIMWATCH_UPDATE_NEEDED = 856;
	public final static int PACKAGE_UPDATES_EXPIRY_CONFLICT = 857;
	public final static int PACKAGE_DATE_ERROR = 858;
	/**
	 * Must stay equal to the highest code. A new code above it would be stored as ACTION_ERROR by
	 * checkCode, although getMessageString would still look it up by its raw value.
	 */
	public final static int MAX_CODE = 858; // max error code for range 800-858
	/**
	 * Templates are reached only through getMessageString. Placeholders wrapped in single quotes,
	 * such as both in MSG_PACKAGE_REQUIRES_ERROR, are the ones getFormatValue can recover.
	 * Unquoted ones, such as both in MSG_PACKAGE_UPDATES_EXPIRY_CONFLICT, cannot be read back.
	 */
	private final static String MSG_ACTION_ERROR = "Action error%s";
	private final static String MSG_LIBEXT_NOT_AVAILABLE = "libext directory not available";
	private final static String MSG_MODULE_ERROR = "Module error: relaunch required";
	private final static String MSG_MODULE_RENAME_ERROR = "Unable to rename new module file";
	private final static String MSG_MODULE_MARKER_DELETE_ERROR = "Unable to delete module removal marker";
	private final static String MSG_DOWNLOAD_INCOMPLETE = "Downloaded resource is incomplete";
	private final static String MSG_DOWNLOAD_LENGTH_ERROR = "Download resource length not available";
	private final static String MSG_DOWNLOAD_OPEN_ERROR = "Error opening download stream";
	private final static String MSG_DOWNLOAD_URL_NOT_FOUND = "Download resource not found: %s";
	private final static String MSG_DOWNLOAD_URL_INVALID = "Download resource invalid URL: %s";
	private final static String MSG_DOWNLOAD_CREATE_ERROR = "Error creating new download file";
	private final static String MSG_DOWNLOAD_READ_ERROR = "Error reading download data";
	private final static String MSG_DOWNLOAD_WRITE_ERROR = "Error writing new download file";
	private final static String MSG_DOWNLOAD_DATA_CLOSE_ERROR = "Error closing download data stream";
	private final static String MSG_DOWNLOAD_FILE_CLOSE_ERROR = "Error closing new download file";
	private final static String MSG_PACKAGE_ERROR = "Package error: relaunch required";
	private final static String MSG_PACKAGE_NOT_FOUND = "Package not found";
	private final static String MSG_PACKAGE_OPEN_ERROR = "Error opening package file";
	private final static String MSG_PACKAGE_READ_ERROR = "Error reading package file";
	private final static String MSG_PACKAGE_NO_MODULES = "No modules in package";
	private final static String MSG_PACKAGE_ALREADY_INSTALLED = "Package '%s' is already installed";
	private final static String MSG_PACKAGE_NOT_REMOVABLE = "Package is not removable";
	private final static String MSG_PACKAGE_ALREADY_REMOVED = "Package has already been removed";
	private final static String MSG_PACKAGE_NOT_UNDOABLE = "Package is not undoable";
	private final static String MSG_PACKAGE_DELETE_ERROR = "Unable to delete new package file";
	private final static String MSG_PACKAGE_RENAME_ERROR = "Unable to rename new package file";
	private final static String MSG_PACKAGE_MARKER_CREATE_ERROR = "Unable to mark package for removal";
	private final static String MSG_PACKAGE_MARKER_DELETE_ERROR = "Unable to delete package removal marker";
	private final static String MSG_PACKAGE_NAME_ERROR = "Incorrect package name format";
	private final static String MSG_PACKAGE_REMOVAL_REQUIRED = "Package requires removal of installed package '%s'";
	private final static String MSG_PACKAGE_REQUIRES_ERROR = "Package '%s' requires package '%s'";
	private final static String MSG_PACKAGE_CONFLICT_ERROR = "Package '%s' conflicts with package '%s'";
	private final static String MSG_PACKAGE_LATER_PREINSTALLED = "A later version of package '%s' is preinstalled";
	private final static String MSG_CONTEXT_UNKNOWN = "Unknown context '%s'";
	private final static String MSG_PACKAGE_UPDATE_ERROR = "Error updating package file: %s";
	private final static String MSG_PACKAGE_INTEGRITY_ERROR = "Integrity check failed for package '%s'";
	private final static String MSG_PACKAGE_INTEGRITY_MISSING = "Integrity check value missing in package '%s'";
	private final static String MSG_MODULE_EXTRACT_ERROR = "Unable to extract module archive '%s'";
	private final static String MSG_PACKAGE_PLATFORM_CONFLICT = "Package '%s' conflicts with this platform";
	private final static String MSG_PACKAGE_PRODUCT_CONFLICT = "Package '%s' conflicts with this product";
	private final static String MSG_PACKAGE_LICENSE_TYPE_CONFLICT = "Package '%s' conflicts with license type '%s'";
	private final static String MSG_MINIMWATCH_UPDATE_NEEDED = "MinimWatch needs to be updated";
	private final static String MSG_PACKAGE_UPDATES_EXPIRY_CONFLICT = "Your %s license expired on %s";
	private final static String MSG_PACKAGE_DATE_ERROR = "Incorrect package date '%s'";

	// Constructs and initializes a runtime action exception with the specified error code
	public RuntimeActionException (int code) {
		// The template is taken as it stands, without String.format, so this form suits codes
		// whose message has no %s placeholder.
		super(getMessageString(code), checkCode(code));
	}

	// Constructs and initializes a runtime action exception with the specified error code and message format values
	public RuntimeActionException (int code, Object... values) {
		// Values fill the template's %s slots in order. String.format ignores surplus values,
		// while too few make it throw MissingFormatArgumentException before the exception is
		// built.
		super(getMessageString(code, values), checkCode(code));
	}

	// Constructs and initializes a runtime action exception with the specified detail message and error code
	public RuntimeActionException (String msg, int code) {
		// The given message replaces the template; if it is null, getMessage later returns
		// "error".
		super(msg, checkCode(code));
	}

	// Constructs and initializes a runtime action exception with the specified cause, detail message and error code
	public RuntimeActionException (String msg, Throwable throwable, int code) {
		// Same as the message-and-code form, with the cause passed on to the superclass.
		super(msg, throwable, checkCode(code));
	}

	// Constructs and initializes a runtime action exception with the specified cause, error code and message format values
	public RuntimeActionException (Throwable throwable, int code, Object... values) {
		// Combines format-value substitution with a cause; the same argument-count rules apply as
		// in the code-and-values constructor.
		super(getMessageString(code, values), throwable, checkCode(code));
	}

	// Constructs and initializes a runtime action exception with the specified cause and error code
	public RuntimeActionException (Throwable throwable, int code) {
		// Uses the code's template unformatted, as the code-only constructor does, and attaches
		// the cause.
		super(getMessageString(code), throwable, checkCode(code));
	}

	// Gets the detailed message for this exception.
	@Override
	public String getMessage () {
		// Falls back to "error" when the superclass holds no message, so getFormatValues can call
		// indexOf without a null check.
		String type;
		return ((type = super.getMessage()) != null)? type: "error";
	}

	// Get specified value from formatted RuntimeActionException
	public String getFormatValue (int index) {
		// An index past the last quoted value returns null, and a negative index throws from
		// ArrayList.get. For "Package 'a' requires package 'b'", index 1 gives "b" and index 2
		// gives null.
		ArrayList<String> values = getFormatValues();
		return ((index < values.size())? values.get(index): null);
	}

	// Return exception message format values as list of quoted values
	private ArrayList<String> getFormatValues () {
		String msg = getMessage();
		int start;
		int end;
		ArrayList<String> values = new ArrayList<>();
		// Each pass takes the text between the first two single quotes and drops everything up to
		// the closing one, so quotes are paired left to right and an unmatched final quote is
		// ignored. Tracing "Package 'x' conflicts with package 'y'": the first pass adds "x" and
		// leaves " conflicts with package 'y'", the second adds "y", and the third finds no quote
		// and stops.
		while (((start = msg.indexOf('\'')) != -1) && ((end = msg.indexOf('\'', start + 1)) != -1)) {
			values.add(msg.substring(start + 1, end));
			msg = msg.substring(end + 1);
		}
		return values;
	}

	// Get standard detail message for runtime action error code
	private static String getMessageString (int code) {
		// Compares the code against each known constant in turn. A code without a constant, such
		// as 805, falls through to the generic template with the code appended, giving "Action
		// error%s 805".
		if (code == ACTION_ERROR)
			return MSG_ACTION_ERROR;
		if (code == LIBEXT_NOT_AVAILABLE)
			return MSG_LIBEXT_NOT_AVAILABLE;
		if (code == MODULE_ERROR)
			return MSG_MODULE_ERROR;
		if (code == MODULE_RENAME_ERROR)
			return MSG_MODULE_RENAME_ERROR;
		if (code == MODULE_MARKER_DELETE_ERROR)
			return MSG_MODULE_MARKER_DELETE_ERROR;
		if (code == DOWNLOAD_INCOMPLETE)
			return MSG_DOWNLOAD_INCOMPLETE;
		if (code == DOWNLOAD_LENGTH_ERROR)
			return MSG_DOWNLOAD_LENGTH_ERROR;
		if (code == DOWNLOAD_OPEN_ERROR)
			return MSG_DOWNLOAD_OPEN_ERROR;
		if (code == DOWNLOAD_URL_NOT_FOUND)
			return MSG_DOWNLOAD_URL_NOT_FOUND;
		if (code == DOWNLOAD_URL_INVALID)
			return MSG_DOWNLOAD_URL_INVALID;
		if (code == DOWNLOAD_CREATE_ERROR)
			return MSG_DOWNLOAD_CREATE_ERROR;
		if (code == DOWNLOAD_READ_ERROR)
			return MSG_DOWNLOAD_READ_ERROR;
		if (code == DOWNLOAD_WRITE_ERROR)
			return MSG_DOWNLOAD_WRITE_ERROR;
		if (code == DOWNLOAD_DATA_CLOSE_ERROR)
			return MSG_DOWNLOAD_DATA_CLOSE_ERROR;
		if (code == DOWNLOAD_FILE_CLOSE_ERROR)
			return MSG_DOWNLOAD_FILE_CLOSE_ERROR;
		if (code == PACKAGE_ERROR)
			return MSG_PACKAGE_ERROR;
		if (code == PACKAGE_NOT_FOUND)
			return MSG_PACKAGE_NOT_FOUND;
		if (code == PACKAGE_OPEN_ERROR)
			return MSG_PACKAGE_OPEN_ERROR;
		if (code == PACKAGE_READ_ERROR)
			return MSG_PACKAGE_READ_ERROR;
		if (code == PACKAGE_NO_MODULES)
			return MSG_PACKAGE_NO_MODULES;
		if (code == PACKAGE_ALREADY_INSTALLED)
			return MSG_PACKAGE_ALREADY_INSTALLED;
		if (code == PACKAGE_NOT_REMOVABLE)
			return MSG_PACKAGE_NOT_REMOVABLE;
		if (code == PACKAGE_ALREADY_REMOVED)
			return MSG_PACKAGE_ALREADY_REMOVED;
		if (code == PACKAGE_NOT_UNDOABLE)
			return MSG_PACKAGE_NOT_UNDOABLE;
		if (code == PACKAGE_DELETE_ERROR)
			return MSG_PACKAGE_DELETE_ERROR;
		if (code == PACKAGE_RENAME_ERROR)
			return MSG_PACKAGE_RENAME_ERROR;
		if (code == PACKAGE_MARKER_CREATE_ERROR)
			return MSG_PACKAGE_MARKER_CREATE_ERROR;
		if (code == PACKAGE_MARKER_DELETE_ERROR)
			return MSG_PACKAGE_MARKER_DELETE_ERROR;
		if (code == PACKAGE_NAME_ERROR)
			return MSG_PACKAGE_NAME_ERROR;
		if (code == PACKAGE_REMOVAL_REQUIRED)
			return MSG_PACKAGE_REMOVAL_REQUIRED;
		if (code == PACKAGE_REQUIRES_ERROR)
			return MSG_PACKAGE_REQUIRES_ERROR;
		if (code == PACKAGE_CONFLICT_ERROR)
			return MSG_PACKAGE_CONFLICT_ERROR;
		if (code == PACKAGE_LATER_PREINSTALLED)
			return MSG_PACKAGE_LATER_PREINSTALLED;
		if (code == CONTEXT_UNKNOWN)
			return MSG_CONTEXT_UNKNOWN;
		if (code == PACKAGE_UPDATE_ERROR)
			return MSG_PACKAGE_UPDATE_ERROR;
		if (code == PACKAGE_INTEGRITY_ERROR)
			return MSG_PACKAGE_INTEGRITY_ERROR;
		if (code == PACKAGE_INTEGRITY_MISSING)
			return MSG_PACKAGE_INTEGRITY_MISSING;
		if (code == MODULE_EXTRACT_ERROR)
			return MSG_MODULE_EXTRACT_ERROR;
		if (code == PACKAGE_PLATFORM_CONFLICT)
			return MSG_PACKAGE_PLATFORM_CONFLICT;
		if (code == PACKAGE_PRODUCT_CONFLICT)
			return MSG_PACKAGE_PRODUCT_CONFLICT;
		if (code == PACKAGE_LICENSE_TYPE_CONFLICT)
			return MSG_PACKAGE_LICENSE_TYPE_CONFLICT;
		if (code == MINIMWATCH_UPDATE_NEEDED)
			return MSG_MINIMWATCH_UPDATE_NEEDED;
		if (code == PACKAGE_UPDATES_EXPIRY_CONFLICT)
			return MSG_PACKAGE_UPDATES_EXPIRY_CONFLICT;
		if (code == PACKAGE_DATE_ERROR)
			return MSG_PACKAGE_DATE_ERROR;
		return MSG_ACTION_ERROR + " " + code;
	}

	// Get detail message for runtime action error code with format values substituted
	private static String getMessageString (int code, Object[] values) {
		// Works on a copy so the caller's array is left as it was. In a String value, each single
		// quote becomes a double quote, so "it's" becomes "it"s" and the quote pairs that
		// getFormatValues relies on stay balanced. Other value types reach String.format
		// unchanged. A null values array throws NullPointerException here.
		Object[] vlist = Arrays.copyOf(values, values.length);
		for (int i = 0; i < vlist.length; i++) {
			Object value = vlist[i];
			if (value instanceof String) {
				String s = (String)value;
				if (s.indexOf('\'') != -1)
					vlist[i] = s.replace('\'', '"');
			}
		}
		return String.format(getMessageString(code), vlist);
	}

	// Make sure given code is within the valid range of runtime action error codes
	private static int checkCode (int code) {
		// Clamps any out-of-range code to ACTION_ERROR: 900 or 42 is stored as 800, while 811 is
		// kept. Only the stored code is clamped; the message is still chosen from the raw code.
		return ((code < ACTION_ERROR) || (code > MAX_CODE))? ACTION_ERROR: code;
	}
}
