/*
 * Validates tag-name lists from the 'tagOptions' property and reads a tag update file into memory.
 * The two list parsers split comma-separated names, check each upper-cased name against fileTagMap
 * and numItemTags, and log errors for names that are bad or repeated. getTagUpdates reads the
 * update file line by line with a state machine, grouping instruction lines under the '@' key that
 * opens each block in tagUpdates. Each line is first passed through checkTagUpdateLine.
 * fileTagMap, numItemTags, log and tagUpdates must all be set before any parser runs.
 */
package com.lansalor;
import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.URI;
import java.nio.charset.Charset;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Map;

import org.midaza.Component;
import org.midaza.Log;
import org.midaza.PropertyCallback;
import org.midaza.PropertyListener;
import org.midaza.lib.HTTPContext;
import org.midaza.path.PathUtil;

public class Server
    implements Component, PropertyCallback, PropertyListener {

    // States while reading a tag update file
    private enum Tags {
        /**
         * Set after an '=', '-' or '+' line; a following plain line closes the block.
         */
        ADD,
        /**
         * Set after '&' lines, which may be followed by '=', '-', '+' or more '&' lines.
         */
        AND,
        /**
         * Set right after an '@' line, when the next line must be an instruction.
         */
        KEY,
        /**
         * Outside any block, where plain lines are ignored.
         */
        SKIP
    }

    /**
     * Optional first character of a sort list entry; an entry with neither prefix gets a null sort
     * order.
     */
    private static final Character SORT_ASCENDING = '+';
    private static final Character SORT_DESCENDING = '-';

    public static final Charset UTF8_CHARSET = Charset.forName("UTF-8");

    private int ALBUMARTIST_TAG;
    private int ALBUM_ARTIST_TAG;
    private int TITLE_TAG;
    private int ALBUM_TAG;
    private int GROUP_TAG;
    private int DISCSUBTITLE_TAG;

    private Log log;

    /**
     * Tag indices below this count are valid in any list; higher ones are allowed only where a
     * check names them.
     */
    private int numItemTags;

    /**
     * Keys are upper-case tag names.
     */
    private Map<String, Integer> fileTagMap;

    // Tag update instruction lines, keyed by the text after '@'
    private Map<String, ArrayList<String>> tagUpdates;

    /**
     * Fills tagNames and sortOrders in parallel, one entry per comma-separated item. For "+ARTIST,
     * -year, TITLE" it adds ARTIST, YEAR, TITLE with '+', '-' and null. Invalid or repeated names
     * are logged but still added.
     */
    private void parseSortTagList(String tagList, String optionName, ArrayList<String> tagNames, ArrayList<Character> sortOrders, String[] excludedTags) {
        String tagName;
        String upperName;
        Character sort;
        int i = 0;
        while (i < tagList.length()) {
            int commaInd = tagList.indexOf(',', i);
            // The last item has no comma after it and runs to the end of the string.
            if (commaInd == -1)
                commaInd = tagList.length();
            tagName = tagList.substring(i, commaInd).trim();
            sort = null;

            if (!tagName.isEmpty() && tagName.charAt(0) == SORT_ASCENDING) {
                sort = SORT_ASCENDING;
                tagName = tagName.substring(1);
            }
            else if (!tagName.isEmpty() && tagName.charAt(0) == SORT_DESCENDING) {
                sort = SORT_DESCENDING;
                tagName = tagName.substring(1);
            }

            upperName = tagName.toUpperCase();

            // && binds tighter than ||, so the error fires for an unknown name, or for an index at
            // or above numItemTags that is not in excludedTags. binarySearch with a null
            // comparator uses natural order, so excludedTags must be sorted.
            if (!fileTagMap.containsKey(upperName) || fileTagMap.get(upperName).intValue() >= numItemTags && Arrays.binarySearch(excludedTags, upperName, null) < 0)
                log.error("LansaLor: incorrect tag name '" + tagName + "' in option '" + optionName + "' in property 'tagOptions'");
            for (int j = 0; j < tagNames.size(); j++)
                if (upperName.equals(tagNames.get(j)))
                    log.error("LansaLor: duplicate sort tag name '" + tagName + "' in option '" + optionName + "' in property 'tagOptions'");

            tagNames.add(upperName);
            sortOrders.add(sort);

            // Stepping past the comma means a trailing comma ends the loop, while a leading or
            // doubled comma yields an empty name that is checked like any other.
            i = commaInd + 1;
        }
    }

    /**
     * Returns the upper-cased names in list order. When customFlags is given, it gets one Boolean
     * per name saying whether the name had the ".CUSTOM" suffix.
     */
    private ArrayList<String> parseTagList(String tagList, String optionName, String subOptionName, ArrayList<Boolean> customFlags) {
        ArrayList<String> tagNames = new ArrayList<>();
        String optionTag = optionName.toUpperCase();
        int i = 0;
        while (i < tagList.length()) {
            int commaInd = tagList.indexOf(',', i);
            if (commaInd == -1)
                commaInd = tagList.length();
            String tagName = tagList.substring(i, commaInd).trim();
            boolean custom = false;
            String upperName = tagName.toUpperCase();

            // strip ".CUSTOM" suffix (7 characters) when custom flags are wanted
            if (customFlags != null && upperName.endsWith(".CUSTOM")) {
                // "Genre.custom" becomes "Genre", and custom is true.
                tagName = tagName.substring(0, tagName.length() - 7);
                upperName = upperName.substring(0, upperName.length() - 7);
                custom = true;
            }

            int tagIndex = getFileTagIndex(upperName);
            // A name passes if its index is below numItemTags or is one of the five listed tag
            // fields. The ALBUM_ARTIST_TAG index and a name equal to the option's own name always
            // fail. An index of -1 is treated as unknown.
            if (tagIndex == -1 || tagIndex >= numItemTags && tagIndex != TITLE_TAG
                    && tagIndex != ALBUM_TAG && tagIndex != GROUP_TAG && tagIndex != ALBUMARTIST_TAG
                    && tagIndex != DISCSUBTITLE_TAG || tagIndex == ALBUM_ARTIST_TAG || upperName.equals(optionTag))
                log.error("LansaLor: incorrect tag name '" + tagName + "' in option '" + optionName + "." + subOptionName
                        + "' in property 'tagOptions'");
            for (int j = 0; j < tagNames.size(); j++)
                if (upperName.equals(tagNames.get(j)))
                    log.error("LansaLor: duplicate tag name '" + tagName + "' in option '" + optionName + "." + subOptionName
                            + "' in property 'tagOptions'");

            tagNames.add(upperName);
            if (customFlags != null)
                customFlags.add(Boolean.valueOf(custom));

            i = commaInd + 1;
        }
        // Reached, for example, when tagList is empty or blank, since the loop then adds nothing.
        if (tagNames.size() == 0)
            log.error("LansaLor: empty tag list in option '" + optionName + "." + subOptionName + "' in property 'tagOptions'");
        return tagNames;
    }

    private int[] toIntArray(ArrayList<Integer> list) {
        int[] result = new int[list.size()];
        for (int i = 0; i < result.length; i++)
            result[i] = list.get(i).intValue();
        return result;
    }

    /**
     * Adds blocks to tagUpdates. A block is an '@' key line followed by instruction lines. If the
     * stream cannot be opened, it logs an error and returns without changing anything.
     */
    private void getTagUpdates(Path path) {
        String pathName = PathUtil.toString(path);
        InputStream stream;
        try {
            stream = PathUtil.newInputStream(path);
        }
        catch (IOException e) {
            log.error("LansaLor: tag update file not found: " + pathName);
            return;
        }
        log.verbose("Reading tag update file " + pathName);
        BufferedReader reader = new BufferedReader(new InputStreamReader(stream, UTF8_CHARSET));
        Tags state = Tags.SKIP;
        ArrayList<String> updates = null;
        String key = null;
        int lineNum = 0;
        try {
            String line;
            while ((line = reader.readLine()) != null) {
                // The byte order mark is checked only on the first line, because lineNum is still
                // zero there.
                if (lineNum == 0 && line.startsWith("\ufeff"))
                    line = line.substring(1);   // skip byte order mark
                lineNum++;
                // An empty line is treated as a space, so it takes the non-instruction branch.
                char first = line.length() == 0? ' ': line.charAt(0);
                if (first == '@') {
                    line = checkTagUpdateLine(line, path);
                    // An '@' line right after another '@' or after '&' lines is logged and
                    // skipped, and the earlier key stays current.
                    if (state != Tags.SKIP && state != Tags.ADD) {
                        log.error("LansaLor: unexpected instruction in line " + lineNum + " of " + pathName);
                        continue;
                    }
                    state = Tags.KEY;
                    // For "@ARTIST=Foo", the key is "ARTIST=Foo".
                    key = line.substring(1);
                }
                else if (first == '=') {
                    line = checkTagUpdateLine(line, path);
                    if (state != Tags.KEY && state != Tags.AND) {
                        log.error("LansaLor: unexpected instruction in line " + lineNum + " of " + pathName);
                        continue;
                    }
                    int equalsInd = key.indexOf('=');
                    // The line must start with the key's tag name and '='. With key "ARTIST=Foo",
                    // the line "=ARTIST=Bar" matches. A key without '=' gives an empty prefix,
                    // which always matches.
                    if (!line.substring(1).startsWith(key.substring(0, equalsInd + 1)))
                        log.error("LansaLor: non-matching '=' instruction in line " + lineNum + " of " + pathName);
                    // The first instruction after a key creates a new list and replaces any
                    // earlier block for the same key. After '&' lines it appends to their list
                    // instead.
                    if (state == Tags.KEY) {
                        updates = new ArrayList<>();
                        tagUpdates.put(key, updates);
                    }
                    updates.add(line);
                    state = Tags.ADD;
                }
                else if (first == '-') {
                    line = checkTagUpdateLine(line, path);
                    if (state != Tags.KEY && state != Tags.AND) {
                        log.error("LansaLor: unexpected instruction in line " + lineNum + " of " + pathName);
                        continue;
                    }
                    // A '-' instruction must repeat the whole key text.
                    if (!line.substring(1).equals(key))
                        log.error("LansaLor: non-matching '-' instruction in line " + lineNum + " of " + pathName);
                    if (state == Tags.KEY) {
                        updates = new ArrayList<>();
                        tagUpdates.put(key, updates);
                    }
                    updates.add(line);
                    state = Tags.ADD;
                }
                else if (first == '+') {
                    line = checkTagUpdateLine(line, path);
                    // '+' lines may follow a key, other instructions or '&' lines.
                    if (state == Tags.KEY) {
                        updates = new ArrayList<>();
                        tagUpdates.put(key, updates);
                        updates.add(line);
                        state = Tags.ADD;
                    }
                    else if (state == Tags.ADD || state == Tags.AND) {
                        updates.add(line);
                        state = Tags.ADD;
                    }
                    else
                        log.error("LansaLor: unexpected instruction in line " + lineNum + " of " + pathName);
                }
                else if (first == '&') {
                    line = checkTagUpdateLine(line, path);
                    if (state == Tags.KEY) {
                        // Unlike the other instructions, '&' reuses a list already stored for this
                        // key.
                        updates = tagUpdates.get(key);
                        if (updates == null) {
                            updates = new ArrayList<>();
                            tagUpdates.put(key, updates);
                        }
                        updates.add(line);
                        state = Tags.AND;
                    }
                    else if (state == Tags.AND)
                        updates.add(line);
                    else
                        log.error("LansaLor: unexpected instruction in line " + lineNum + " of " + pathName);
                }
                else if (state == Tags.ADD)
                    state = Tags.SKIP;
                else if (state != Tags.SKIP)
                    log.error("LansaLor: unexpected instruction in line " + lineNum + " of " + pathName);
            }
            log.debug("finished reading tag update file");
        }
        catch (IOException e) {
            checkStopping();
            log.errorEx("LansaLor: error reading tag update file " + pathName, e);
        }
        finally {
            try {
                // Closing in finally also closes the stream when reading fails; an error while
                // closing is ignored.
                reader.close();
            }
            catch (IOException e) {
            }
        }
    }

    // Checks the tag name of an instruction line and returns the line without NUL characters
    private String checkTagUpdateLine(String line, Path path) {
        // The tag name lies between the prefix character and the first '='. "@=x" gives index 1
        // and is logged as missing its name.
        int equalsInd = line.indexOf('=', 1);
        if (equalsInd > 1) {
            for (int i = 1; i < equalsInd; i++) {
                char c = line.charAt(i);
                // Only characters that change when upper-cased fail, so digits and punctuation
                // pass.
                if (Character.toUpperCase(c) != c)
                    log.error("LansaLor: tag name isn't upper case in tag update file " + PathUtil.toString(path)
                            + ": " + line);
            }
            // NUL characters are removed only when a tag name was found; otherwise the line is
            // returned unchanged.
            if (line.indexOf('\0') >= 0) {
                log.warning("Warning: removing NUL character(s) from tag update line in " + PathUtil.toString(path)
                        + ": " + line);
                line = line.replace("\0", "");
            }
        }
        else
            log.error("LansaLor: missing tag name in " + PathUtil.toString(path) + ": " + line);
        return line;
    }

    private URI fileToURI(File file) {
        String path = file.toURI().getPath();
        return URI.create("file://" + HTTPContext.urlEncodePath(path, '%'));
    }
}
