package com.lansalor;

/**
 * Builds a sort-index table for code points 0 to 255. Code points given the same index sort as
 * equal. Per language, only the position of certain letters relative to the 26 base letters
 * differs.
 */
public class Collation {
	public static final int ALPHA_START = 160;
	public static final int POST_ALPHA_START = ALPHA_START + 48;

	/**
	 * Entries are (code point, alias) pairs. Here every pair is equal, so the 139 entries take
	 * indices 0 to 138 in listed order. They must stay below ALPHA_START so they cannot meet the
	 * alpha range.
	 */
	private static final int[] PRE_ALPHA = new int[] {
		/* control chars */
		0, 0, 1, 1, 2, 2, 3, 3, 4, 4, 5, 5, 6, 6, 7, 7, 8, 8,
		14, 14, 15, 15, 16, 16, 17, 17, 18, 18, 19, 19, 20, 20, 21, 21, 22, 22, 23, 23, 24, 24, 25, 25, 26, 26, 27, 27,
		28, 28, 29, 29, 30, 30, 31, 31,
		127, 127, 128, 128, 129, 129, 130, 130, 131, 131, 132, 132, 134, 134, 135, 135, 136, 136, 137, 137, 138, 138,
		139, 139, 140, 140, 141, 141, 142, 142, 143, 143, 144, 144, 145, 145, 146, 146, 147, 147, 148, 148, 149, 149,
		150, 150, 151, 151, 152, 152, 153, 153, 154, 154, 155, 155, 156, 156, 157, 157, 158, 158, 159, 159, 173, 173,
		/* whitespace control chars */
		9, 9, 10, 10, 11, 11, 12, 12, 13, 13,
		/* space, punctuation and symbols */
		32, 32, 33, 33, 34, 34, 35, 35, 37, 37, 38, 38, 39, 39, 40, 40, 41, 41, 42, 42, 43, 43, 44, 44, 45, 45, 46, 46,
		47, 47, 58, 58, 59, 59, 60, 60, 61, 61, 62, 62, 63, 63, 64, 64, 91, 91, 92, 92, 93, 93, 94, 94, 95, 95, 96, 96,
		123, 123, 124, 124, 125, 125, 126, 126, 133, 133, 160, 160, 161, 161, 166, 166, 167, 167, 168, 168, 169, 169,
		171, 171, 172, 172, 174, 174, 175, 175, 176, 176, 177, 177, 180, 180, 182, 182, 183, 183, 184, 184, 187, 187,
		191, 191, 215, 215, 247, 247,
		/* currency signs */
		164, 164, 162, 162, 36, 36, 163, 163, 165, 165,
		/* superscripts and fractions, just before digits */
		185, 185, 189, 189, 188, 188, 178, 178, 179, 179, 190, 190,
		/* digits */
		48, 48, 49, 49, 50, 50, 51, 51, 52, 52, 53, 53, 54, 54, 55, 55, 56, 56, 57, 57
	};
	
	/**
	 * An equal pair starts the next index from 160. An unequal pair shares the index of its alias,
	 * so 97 gets 160 and 65, aliased to 97, also gets 160. Every alpha table must hold exactly the
	 * code points not listed in PRE_ALPHA or POST_ALPHA, so all three tables have the same length.
	 */
	private final static int[] ALPHA_DEFAULT = new int[] {
		97, 97, 65, 97, 170, 97, 225, 97, 193, 97, 224, 97, 192, 97, 226, 97, 194, 97, 229, 97, 197, 97, 228, 97, 196, 97, 227, 97, 195, 97, 230, 97, 198, 97,
		98, 98, 66, 98,
		99, 99, 67, 99, 231, 99, 199, 99,
		100, 100, 68, 100, 240, 100, 208, 100,
		101, 101, 69, 101, 233, 101, 201, 101, 232, 101, 200, 101, 234, 101, 202, 101, 235, 101, 203, 101,
		102, 102, 70, 102,
		103, 103, 71, 103,
		104, 104, 72, 104,
		105, 105, 73, 105, 237, 105, 205, 105, 236, 105, 204, 105, 238, 105, 206, 105, 239, 105, 207, 105,
		106, 106, 74, 106,
		107, 107, 75, 107,
		108, 108, 76, 108,
		109, 109, 77, 109,
		110, 110, 78, 110, 241, 110, 209, 110,
		111, 111, 79, 111, 186, 111, 243, 111, 211, 111, 242, 111, 210, 111, 244, 111, 212, 111, 246, 111, 214, 111, 245, 111, 213, 111, 248, 111, 216, 111,
		112, 112, 80, 112,
		113, 113, 81, 113,
		114, 114, 82, 114,
		115, 115, 83, 115, 223, 115,
		116, 116, 84, 116,
		117, 117, 85, 117, 250, 117, 218, 117, 249, 117, 217, 117, 251, 117, 219, 117, 252, 117, 220, 117,
		118, 118, 86, 118,
		119, 119, 87, 119,
		120, 120, 88, 120,
		121, 121, 89, 121, 253, 121, 221, 121, 255, 121,
		122, 122, 90, 122
	};

	/**
	 * Same content as the default table, but some entries move to the end as three new distinct
	 * indices. That gives 29 distinct indices, 160 to 188, all below POST_ALPHA_START.
	 */
	private final static int[] ALPHA_NORWEGIAN = new int[] {
		97, 97, 65, 97, 170, 97, 225, 97, 193, 97, 224, 97, 192, 97, 226, 97, 194, 97, 228, 97, 196, 97, 227, 97, 195, 97,
		98, 98, 66, 98,
		99, 99, 67, 99, 231, 99, 199, 99,
		100, 100, 68, 100, 240, 100, 208, 100,
		101, 101, 69, 101, 233, 101, 201, 101, 232, 101, 200, 101, 234, 101, 202, 101, 235, 101, 203, 101,
		102, 102, 70, 102,
		103, 103, 71, 103,
		104, 104, 72, 104,
		105, 105, 73, 105, 237, 105, 205, 105, 236, 105, 204, 105, 238, 105, 206, 105, 239, 105, 207, 105,
		106, 106, 74, 106,
		107, 107, 75, 107,
		108, 108, 76, 108,
		109, 109, 77, 109,
		110, 110, 78, 110, 241, 110, 209, 110,
		111, 111, 79, 111, 186, 111, 243, 111, 211, 111, 242, 111, 210, 111, 244, 111, 212, 111, 246, 111, 214, 111, 245, 111, 213, 111,
		112, 112, 80, 112,
		113, 113, 81, 113,
		114, 114, 82, 114,
		115, 115, 83, 115, 223, 115,
		116, 116, 84, 116,
		117, 117, 85, 117, 250, 117, 218, 117, 249, 117, 217, 117, 251, 117, 219, 117, 252, 117, 220, 117,
		118, 118, 86, 118,
		119, 119, 87, 119,
		120, 120, 88, 120,
		121, 121, 89, 121, 253, 121, 221, 121, 255, 121,
		122, 122, 90, 122,
		230, 230, 198, 230, 248, 248, 216, 248, 229, 229, 197, 229 /* letters sorted after z */
	};
	
	private final static int[] ALPHA_SWEDISH = new int[] {
		97, 97, 65, 97, 170, 97, 225, 97, 193, 97, 224, 97, 192, 97, 226, 97, 194, 97, 227, 97, 195, 97,
		98, 98, 66, 98,
		99, 99, 67, 99, 231, 99, 199, 99,
		100, 100, 68, 100, 240, 100, 208, 100,
		101, 101, 69, 101, 233, 101, 201, 101, 232, 101, 200, 101, 234, 101, 202, 101, 235, 101, 203, 101,
		102, 102, 70, 102,
		103, 103, 71, 103,
		104, 104, 72, 104,
		105, 105, 73, 105, 237, 105, 205, 105, 236, 105, 204, 105, 238, 105, 206, 105, 239, 105, 207, 105,
		106, 106, 74, 106,
		107, 107, 75, 107,
		108, 108, 76, 108,
		109, 109, 77, 109,
		110, 110, 78, 110, 241, 110, 209, 110,
		111, 111, 79, 111, 186, 111, 243, 111, 211, 111, 242, 111, 210, 111, 244, 111, 212, 111, 245, 111, 213, 111,
		112, 112, 80, 112,
		113, 113, 81, 113,
		114, 114, 82, 114,
		115, 115, 83, 115, 223, 115,
		116, 116, 84, 116,
		117, 117, 85, 117, 250, 117, 218, 117, 249, 117, 217, 117, 251, 117, 219, 117, 252, 117, 220, 117,
		118, 118, 86, 118,
		119, 119, 87, 119,
		120, 120, 88, 120,
		121, 121, 89, 121, 253, 121, 221, 121, 255, 121,
		122, 122, 90, 122,
		229, 229, 197, 229, 228, 228, 196, 228, 230, 228, 198, 228, 246, 246, 214, 246, 248, 246, 216, 246 /* letters sorted after z */
		};

	/**
	 * Indices here start at 208. The second pair aliases the first, so an alias may point at an
	 * earlier entry of the same list.
	 */
	private final static int[] POST_ALPHA = new int[] {
		0xfe, 0xfe,
		0xde, 0xfe,
		0xb5, 0xb5
	};
	
	private final static char[] ALPHA_CHARS_DEFAULT = {
		'A', 'B', 'C', 'D', 'E', 'F', 'G', 'H', 'I', 'J', 'K', 'L', 'M', 'N', 'O', 'P', 'Q', 'R', 'S', 'T', 'U', 'V', 'W', 'X', 'Y', 'Z'
	};

	private final static char[] ALPHA_CHARS_NORWEGIAN = {
		'A', 'B', 'C', 'D', 'E', 'F', 'G', 'H', 'I', 'J', 'K', 'L', 'M', 'N', 'O', 'P', 'Q', 'R', 'S', 'T', 'U', 'V', 'W', 'X', 'Y', 'Z',
		'Æ', 'Ø', 'Å'
	};
	
	private final static char[] ALPHA_CHARS_SWEDISH = {
		'A', 'B', 'C', 'D', 'E', 'F', 'G', 'H', 'I', 'J', 'K', 'L', 'M', 'N', 'O', 'P', 'Q', 'R', 'S', 'T', 'U', 'V', 'W', 'X', 'Y', 'Z',
		'Å', 'Ä', 'Ö'
	};
	
	/**
	 * Returns a new array on every call, so the caller may change it. A null or unhandled lang
	 * gets the default table.
	 */
	public static int[] getCollationTable(String lang) {
		int [] alpha;
		
		/* OK to use "default" sorting as fallback if we get a language code we don't handle. Only language
		 * difference is where certain characters sort in relation to A-Z, so fallback only slighty wrong, and
		 * more useful than an error in the short term */
		
		/* NOTE:
		 * IF YOU CHANGE THE CONTENT OF ANY OF THE ALPHA-CHAR TABLES, MAKE SURE YOU EXTEND THE NUMBER OF
		 * POST_ALPHA ENTRIES TO KEEP THE NUMBER OF COLLATION TABLE ENTRIES THE SAME AND AVOID COLLISION
		 * OF COLLATED CHARACTER TABLE INDEX WITH UNICODE CODE OF FIRST COLLATION ENTRY AFTER "z".
		 */
		if ("nor".equals(lang) || "nob".equals(lang) || "non".equals(lang) || "dan".equals(lang))
			alpha = ALPHA_NORWEGIAN;
		else if ("swe".equals(lang))
			alpha = ALPHA_SWEDISH;
		else
			alpha = ALPHA_DEFAULT;
		
		int[] collation = new int[256];
		
		// The 512 values make 256 pairs. Together with the duplicate check in populateTable, this
		// means every code point 0 to 255 is assigned exactly once.
		if (PRE_ALPHA.length + alpha.length + POST_ALPHA.length != collation.length * 2)
			throw new RuntimeException("collation list length error");
		
		// -1 marks "unassigned" because 0 is a real index: code point 0 gets index 0.
		for (int i = 0; i < collation.length; i++)
			collation[i] = -1;
		
		// The order of these calls matters. An alias must name a code point that is already filled
		// in, by this list or by an earlier one.
		populateTable(collation, PRE_ALPHA, 0);
		populateTable(collation, alpha, ALPHA_START);
		populateTable(collation, POST_ALPHA, POST_ALPHA_START);
		
		return collation;
	}
	
	/**
	 * Returns the shared static array, so callers must not modify it.
	 */
	public static char[] getAlphaChars(String lang) {		
		/* OK to use "default" sorting as fallback if we get a language code we don't handle. Only language
		 * difference is where certain characters sort in relation to A-Z, so fallback only slighty wrong, and
		 * more useful than an error in the short term */
		if ("nor".equals(lang) || "nob".equals(lang) || "non".equals(lang) || "dan".equals(lang))
			return ALPHA_CHARS_NORWEGIAN;
		else if ("swe".equals(lang))
			return ALPHA_CHARS_SWEDISH;
		else
			return ALPHA_CHARS_DEFAULT;
	}
	
	private static void populateTable(int[] collation, int[] list, int rangeStart) {
		int collationIndex = rangeStart;
		
		for (int i = 0; i < list.length; i += 2) {
			// Also catches a code point repeated across PRE_ALPHA, the alpha table and POST_ALPHA.
			if(collation[list[i]] != -1)
				throw new RuntimeException("duplicate collation list entry: " + list[i]);
			
			if (list[i] == list[i + 1]) {
				collation[list[i]] = collationIndex++;
			} else {
				// The alias must already have an index, so it has to appear earlier in the listed
				// order.
				if(collation[list[i + 1]] == -1)
					throw new RuntimeException("incorrect collation alias index: " + list[i + 1]);
				
				collation[list[i]] = collation[list[i + 1]];
			}
		}
	}
}
