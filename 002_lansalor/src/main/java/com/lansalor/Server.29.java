package com.lansalor;
import java.io.IOException;
import java.nio.file.FileVisitResult;
import java.nio.file.FileVisitor;
import java.nio.file.Files;
import java.nio.file.LinkOption;
import java.nio.file.Path;
import java.nio.file.attribute.BasicFileAttributes;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantReadWriteLock;

import org.midaza.Component;
import org.midaza.Log;
import org.midaza.PropertyCallback;
import org.midaza.PropertyListener;
import org.midaza.path.PathUtil;

public class Server implements Component, PropertyCallback, PropertyListener {

    private int NO_TAG;
    private Log log;
    private PatternMatchList excludePatterns;

    private class AllPlatformsExcludeDir implements PlatformExcludeDir {
        public boolean excludeDir(String dir) {
            // Names are compared exactly, case included, which is why both "#Recycle" and
            // "#recycle" are listed.
            return ".Trashes".equals(dir) || ".AppleDouble".equals(dir) || ".@__thumb".equals(dir) || "@Recycle".equals(dir) || "@Recently-Snapshot".equals(dir) || "@eaDir".equals(dir)
                    || "#snapshot".equals(dir) || "#Recycle".equals(dir) || "#recycle".equals(dir);
        }
    }

    private class GroupItem extends AudioItem {
        private Group group;

        protected GroupItem(AudioItem audioItem) {
            super(audioItem);
        }

        @Override
        public String getKeyString() {
            if (group == null) {
                return super.getKeyString();
            } else {
                // Prefixing the group's key gives the same audio item a distinct key in each
                // group, e.g. "G" and "7" give "G-7".
                return group.getKeyString() + "-" + super.getKeyString();
            }
        }

        @Override
        public Group getGroup() {
            return group;
        }

        public void setGroup(Group group) {
            this.group = group;
        }
    }

    private interface CacheItem extends ContainedItem {
        public int getCacheLocation();

        public ContainedItem createAlias(String path);

        public String getItemPath();

        public String getItemAbsolutePath();
    }

    private interface PlatformExcludeDir {
        public boolean excludeDir(String dirName);
    }

    private interface IdentityString {
        public byte[] getBytes();

        public int getKey();

        public boolean equalsValue(IdentityString other);

        public boolean compareEqual(byte[] bytes);

        public int compareNumeric(IdentityString other);

        public int getCollation();

        public IdentityString getIndexValue();

        public IdentityString getDisplayValue();

        public IdentityString getSortValue();

        public IdentityString getValueCustom(int customType);
    }

    private class Visitor implements FileVisitor<Path> {
        private PlatformExcludeDir platformExcludeDir;

        protected Directory currentDir;

        public Visitor() {
            platformExcludeDir = new AllPlatformsExcludeDir();
        }

        public FileVisitResult preVisitDirectory(Path dir, BasicFileAttributes attrs) throws IOException {
            log.debug("preVisitDirectory dir=" + PathUtil.toString(dir));
            // The root of a walk has no current directory. It is never tested as hidden or
            // excluded, and it has no parent to notify.
            if (currentDir != null) {
                if (isHiddenFile(dir, attrs)) {
                    return FileVisitResult.SKIP_SUBTREE;
                } else if (platformExcludeDir != null || excludePatterns != null) {
                    String dirName = PathUtil.toString(dir.getFileName());
                    if (platformExcludeDir != null && platformExcludeDir.excludeDir(dirName)) {
                        return FileVisitResult.SKIP_SUBTREE;
                    } else if (excludePatterns != null) {
                        // Patterns are tested against the lower-cased directory name.
                        if (excludePatterns.matches(dirName.toLowerCase())) {
                            log.debug("excluding directory " + dirName);
                            return FileVisitResult.SKIP_SUBTREE;
                        }
                    }
                }
                // The parent is told about the child before the child's Directory is created and
                // becomes current; postVisitDirectory undoes this in reverse order.
                currentDir.childPreVisit(dir);
            }
            // Open directories form a stack through their parent links, and postVisitDirectory
            // pops it.
            currentDir = new Directory(dir, currentDir);
            currentDir.preVisit();
            return FileVisitResult.CONTINUE;
        }

        public FileVisitResult visitFile(Path file, BasicFileAttributes attrs) throws IOException {
            if (log.isDebug()) {
                log.debug("visitFile file=" + PathUtil.toString(file));
            }

            // Hidden files and links are skipped without notice.
            if (isHiddenFile(file, attrs)) {
                return FileVisitResult.CONTINUE;
            }

            if (attrs.isRegularFile()) {
                currentDir.addFile(file, attrs);
            } else if (attrs.isSymbolicLink()) {
                if (log.isDebug()) {
                    log.debug("visitFile: attrs.isSymbolicLink file=" + PathUtil.toString(file));
                }

                BasicFileAttributes targetAttrs = null;
                try {
                    // readAttributes follows the link, so these are the attributes of the final
                    // target. If they can't be read, the link is logged and skipped.
                    targetAttrs = Files.readAttributes(file, BasicFileAttributes.class);
                } catch (IOException error) {
                    log.warning("Warning: error reading target attributes for link file '" + PathUtil.toString(file) + "': " + error);
                }

                if (targetAttrs != null) {
                    if (targetAttrs.isRegularFile()) {
                        if (log.isDebug()) {
                            log.debug("visitFile: targetAttrs.isRegularFile file=" + PathUtil.toString(file));
                        }
                        // A link to a regular file is added under the link's own path, with the
                        // target's attributes.
                        currentDir.addFile(file, targetAttrs);
                    } else if (targetAttrs.isDirectory()) {
                        if (log.isDebug()) {
                            log.debug("visitFile: targetAttrs.isDirectory file=" + PathUtil.toString(file));
                        }
                        // follow the chain of links until the target is no longer a link
                        Path prevFile = file;
                        Path target = null;
                        // Resolve one link per pass until the path is no longer a link. The
                        // earlier following read already found a directory, so the chain ends
                        // there. Any read error ends the loop with target null, and then nothing
                        // is walked.
                        while (true) {
                            try {
                                target = Files.readSymbolicLink(prevFile);
                            } catch (IOException error) {
                                log.warning("Warning: error reading link target for file '" + PathUtil.toString(prevFile) + "': " + error);
                                target = null;
                            }
                            if (target == null) {
                                break;
                            }
                            if (!target.isAbsolute()) {
                                // A relative link target is relative to the directory holding the
                                // link, not to the working directory.
                                target = prevFile.getParent().resolve(target);
                            }
                            try {
                                BasicFileAttributes linkAttrs = Files.readAttributes(target, BasicFileAttributes.class, LinkOption.NOFOLLOW_LINKS);
                                if (linkAttrs.isSymbolicLink()) {
                                    prevFile = target;
                                    continue;
                                }
                            } catch (IOException error) {
                                log.warning("Warning: error reading attributes for link target file '" + PathUtil.toString(target) + "': " + error);
                                target = null;
                            }
                            break;
                        }

                        if (target != null) {
                            Path realTarget = null;
                            try {
                                realTarget = target.toRealPath();
                            } catch (IOException error) {
                            }
                            if (log.isDebug()) {
                                log.debug("resolved symbolic link '" + PathUtil.toString(file) + "' to '" + PathUtil.toString(target) + "'" + (realTarget == null ? "" : " real path is '" + PathUtil.toString(realTarget) + "'"));
                            }
                            // A link whose target, or the target's real path, is a prefix of the
                            // link's own path points at one of its ancestors. Walking it would
                            // revisit the same tree again and again, so it is skipped.
                            if (file.startsWith(target) || (realTarget != null && file.startsWith(realTarget))) {
                                log.warning("Warning: ignoring circular symbolic link '" + PathUtil.toString(file) + "'");
                            } else {
                                // This walk does not follow links, so links inside the target come
                                // back through visitFile and are handled the same way. The link
                                // visitor starts from the current directory and hands back the
                                // directory it ends on, which becomes current again below.
                                LinkVisitor lv = new LinkVisitor(file, target);
                                lv.setCurrentDir(currentDir);
                                try {
                                    Files.walkFileTree(target, lv);
                                } catch (IOException error) {
                                    log.error("LansaLor: error scanning symbolic link directory '" + PathUtil.toString(file) + "': " + error);
                                }
                                currentDir = lv.getCurrentDir();
                            }
                        } else if (currentDir == null) {
                            Directory dummyDir = new Directory(file, null);
                            dummyDir.preVisit();
                            dummyDir.postVisit();
                        }
                    }
                }
            }

            return FileVisitResult.CONTINUE;
        }

        public FileVisitResult visitFileFailed(Path file, IOException exc) throws IOException {
            // A file that can't be read is logged and the walk goes on.
            log.warning("Warning: error scanning file '" + PathUtil.toString(file) + "': " + exc);
            return FileVisitResult.CONTINUE;
        }

        public FileVisitResult postVisitDirectory(Path dir, IOException exc) throws IOException {
            log.debug("postVisitDirectory dir=" + PathUtil.toString(dir));
            if (exc != null) {
                log.warning("Warning: error scanning directory '" + PathUtil.toString(dir) + "': " + exc);
            }
            // The directory is closed even when its scan failed, which keeps the stack balanced.
            currentDir.postVisit();
            currentDir = currentDir.getParent();
            if (currentDir != null) {
                currentDir.childPostVisit(dir);
            }
            return FileVisitResult.CONTINUE;
        }

        public Directory getCurrentDir() {
            return currentDir;
        }

        public void setCurrentDir(Directory currentDir) {
            this.currentDir = currentDir;
        }
    }

    private class LinkVisitor extends Visitor {
        private Path source;
        private Path target;

        public LinkVisitor(Path source, Path target) {
            super();
            this.source = source;
            this.target = target;
        }

        public FileVisitResult preVisitDirectory(Path dir, BasicFileAttributes attrs) throws IOException {
            // Paths inside the link target are mapped back under the link path, so the walked tree
            // appears where the link is. For example, with source /music/Live and target
            // /data/live, the directory /data/live/2001 becomes /music/Live/2001 and the target
            // itself becomes /music/Live.
            return super.preVisitDirectory(source.resolve(target.relativize(dir)), attrs);
        }

        public FileVisitResult visitFile(Path file, BasicFileAttributes attrs) throws IOException {
            // currentDir already holds the mapped path, so only the file name is taken from the
            // real path.
            return super.visitFile(currentDir.getPath().resolve(file.getFileName()), attrs);
        }

        public FileVisitResult visitFileFailed(Path file, IOException exc) throws IOException {
            return super.visitFileFailed(source.resolve(target.relativize(file)), exc);
        }

        public FileVisitResult postVisitDirectory(Path dir, IOException exc) throws IOException {
            return super.postVisitDirectory(source.resolve(target.relativize(dir)), exc);
        }
    }

    private class ContentsHiddenState {
        private String containerID;
        private String parentID;
        private String baseID;
        private String currentID;
        private String contentID;

        private long lastAccess;

        private int minUpdateID;
        private int parentUpdateID;
        private int contentUpdateID;

        public ContentsHiddenState(String containerID, String parentID, String baseID, String currentID, String contentID, long lastAccess) {
            this.containerID = containerID;
            this.parentID = parentID;
            this.baseID = baseID;
            this.currentID = currentID;
            this.contentID = contentID;
            this.lastAccess = lastAccess;

            // Both update IDs start at the current system update ID, and minUpdateID is one above
            // it. Example: a system ID of 40 gives minUpdateID 41 and parent and content IDs of
            // 40.
            int systemUpdateID = getSystemUpdateID();

            minUpdateID = systemUpdateID + 1;
            parentUpdateID = systemUpdateID;
            contentUpdateID = parentUpdateID;
        }

        public String getContainerID() {
            return containerID;
        }

        public String getParentID() {
            return parentID;
        }

        public String getBaseID() {
            return baseID;
        }

        public String getCurrentID() {
            return currentID;
        }

        public void setCurrentID(String currentID) {
            this.currentID = currentID;
        }

        public String getContentID() {
            return contentID;
        }

        public long getLastAccess() {
            return lastAccess;
        }

        public void setLastAccess(long lastAccess) {
            this.lastAccess = lastAccess;
        }

        public int getMinUpdateID() {
            return minUpdateID;
        }

        public int getParentUpdateID() {
            return parentUpdateID;
        }

        public void setParentUpdateID(int parentUpdateID) {
            this.parentUpdateID = parentUpdateID;
        }

        public int getContentUpdateID() {
            return contentUpdateID;
        }

        public void setContentUpdateID(int contentUpdateID) {
            this.contentUpdateID = contentUpdateID;
        }
    }

    private class TagValueMap extends HashMap<Integer, Object> {
    };

    /**
     * Map of items in recency order, oldest first, bounded by maxItems. Changes need the write
     * lock and queries need the read or write lock. A missing lock is only logged; the call still
     * runs.
     */
    private class LastItemsMap {

        private ReentrantReadWriteLock lock;
        private int maxItems;
        private Lock readLock;
        private Lock writeLock;
        private LinkedHashMap<CacheItem, Long> map;
        private int numItems;
        private long modified;

        public LastItemsMap(ReentrantReadWriteLock lock, int maxItems) {
            this.lock = lock;
            this.maxItems = maxItems;
            this.readLock = lock.readLock();
            this.writeLock = lock.writeLock();
            this.map = new LinkedHashMap<CacheItem, Long>();
            this.modified = System.currentTimeMillis();
        }

        public Lock readLock() {
            return readLock;
        }

        public Lock writeLock() {
            return writeLock;
        }

        public Long put(CacheItem key, Long value) {
            if (lock.getWriteHoldCount() == 0) {
                log.errorEx("LastItemsMap.put: write lock error", new RuntimeException());
            }
            // Removing before putting moves an existing key to the end, the newest position. A
            // plain put on a LinkedHashMap would keep the key's old place.
            Long prevValueObj = map.remove(key);
            map.put(key, value);
            if (prevValueObj == null) {
                numItems++;
            }
            // The item's group is moved to the newest position with the same value, but it is not
            // counted in numItems.
            if (key instanceof GroupItem) {
                Group groupKey = ((GroupItem) key).getGroup();
                log.debug("LastItemsMap: groupItem=" + key + " groupKey=" + groupKey);
                if (groupKey != null) {
                    map.remove(groupKey);
                    map.put(groupKey, value);
                }
            }
            checkNumItems();
            modified = System.currentTimeMillis();
            return prevValueObj;
        }

        public Long get(CacheItem key) {
            if (lock.getReadHoldCount() == 0 && lock.getWriteHoldCount() == 0) {
                log.errorEx("LastItemsMap.get: read lock error", new RuntimeException());
            }
            return map.get(key);
        }

        public int itemCount() {
            if (lock.getReadHoldCount() == 0 && lock.getWriteHoldCount() == 0) {
                log.errorEx("LastItemsMap.itemCount: read lock error", new RuntimeException());
            }
            return numItems;
        }

        public long getModified() {
            if (lock.getReadHoldCount() == 0 && lock.getWriteHoldCount() == 0) {
                log.errorEx("LastItemsMap.getModified: read lock error", new RuntimeException());
            }
            return modified;
        }

        public ArrayDeque<CacheItem> getLastItemsList() {
            if (lock.getReadHoldCount() == 0 && lock.getWriteHoldCount() == 0) {
                log.errorEx("LastItemsMap.getLastItemsList: read lock error", new RuntimeException());
            }
            // Returns a copy, oldest first, so the caller can iterate over it after releasing the
            // lock.
            ArrayDeque<CacheItem> lastItemsList = new ArrayDeque<CacheItem>(map.keySet());
            log.debug("getLastItemsList: returning list of " + lastItemsList.size() + " items");
            return lastItemsList;
        }

        /**
         * Lowering the limit evicts the oldest items at once.
         */
        public void setMaxItems(int maxItems) {
            if (lock.getWriteHoldCount() == 0) {
                log.errorEx("LastItemsMap.setMaxItems: write lock error", new RuntimeException());
            }
            this.maxItems = maxItems;
            checkNumItems();
        }

        public void clear() {
            if (lock.getWriteHoldCount() == 0) {
                log.errorEx("LastItemsMap.clear: write lock error", new RuntimeException());
            }
            map.clear();
            numItems = 0;
        }

        private void checkNumItems() {
            if (numItems > maxItems) {
                Iterator<Map.Entry<CacheItem, Long>> iterator = map.entrySet().iterator();
                // Evict from the oldest end until the count fits. Group entries are dropped along
                // the way without lowering numItems, so eviction goes on past them. Example: with
                // maxItems 1, putting x (group g) gives [x, g] with count 1. Putting y (group h)
                // gives [x, g, y, h] with count 2; x is then evicted, the count drops to 1 and the
                // map is left as [g, y, h].
                while (numItems > maxItems) {
                    CacheItem itemKey = iterator.next().getKey();
                    iterator.remove();
                    if (!(itemKey instanceof Group)) {
                        --numItems;
                    }
                }
                modified = System.currentTimeMillis();
            }
        }
    }

    /**
     * Keeps only the newest maxSize items, dropping from the front. Only this add method trims;
     * the other ArrayDeque insert methods do not.
     */
    private class AddedItemsList extends ArrayDeque<CacheItem> {

        private int maxSize;

        public AddedItemsList(int maxSize) {
            this.maxSize = maxSize;
        }

        public boolean add(CacheItem item) {
            super.add(item);
            while (size() > maxSize) {
                removeFirst();
            }
            return true;
        }
    }

    private abstract class CustomTagRule {
        protected int customType;

        public CustomTagRule(int customType) {
            this.customType = customType;
        }

        /**
         * Returns null when the rule does not apply to the value.
         */
        public abstract IdentityString createIdentityValue(int tag, String valueString, byte[] valueBytes);
    }

    private class CustomTagRuleYearOnly extends CustomTagRule {
        public CustomTagRuleYearOnly(int customType) {
            super(customType);
        }

        public IdentityString createIdentityValue(int tag, String valueString, byte[] valueBytes) {
            // The value must be longer than four characters, so a bare year gets no custom value.
            // "1975-03-01" gives "1975".
            if (valueString.length() > 4 && isNumeric(valueString, 0, 4)) {
                String yearString = valueString.substring(0, 4);
                IdentityString identityValueCommon = cachedTagValue(NO_TAG, yearString);
                return newIdentityStringCustom(valueBytes, identityValueCommon, customType);
            }
            return null;
        }
    }

    private class CustomTagRuleYearMonth extends CustomTagRule {
        public CustomTagRuleYearMonth(int customType) {
            super(customType);
        }

        public IdentityString createIdentityValue(int tag, String valueString, byte[] valueBytes) {
            // "1975-03-01" gives "1975-03". A bare "1975-03" is too short and gives null.
            if (valueString.length() > 7 && isNumeric(valueString, 0, 4) && valueString.charAt(4) == '-' && isNumeric(valueString, 5, 7)) {
                String yearMonthString = valueString.substring(0, 7);
                IdentityString identityValueCommon = cachedTagValue(NO_TAG, yearMonthString);
                return newIdentityStringCustom(valueBytes, identityValueCommon, customType);
            }
            return null;
        }
    }

    private class CustomTagRuleDecade extends CustomTagRule {
        public CustomTagRuleDecade(int customType) {
            super(customType);
        }

        public IdentityString createIdentityValue(int tag, String valueString, byte[] valueBytes) {
            boolean isYear = false;
            // Unlike the year rule, a bare four-digit year is accepted. Both "1975" and
            // "1975-03-01" give "1970s".
            if (valueString.length() >= 4) {
                isYear = true;
                for (int i = 0; i < 4; i++) {
                    char c = valueString.charAt(i);
                    if (c < '0' || c > '9') {
                        isYear = false;
                        break;
                    }
                }
            }
            if (isYear) {
                String decadeString = valueString.substring(0, 3) + "0s";
                IdentityString identityValueCommon = cachedTagValue(NO_TAG, decadeString);
                return newIdentityStringCustom(valueBytes, identityValueCommon, customType);
            }
            return null;
        }
    }

    private class CustomTagRuleReverseName extends CustomTagRule {
        public CustomTagRuleReverseName(int customType) {
            super(customType);
        }

        public IdentityString createIdentityValue(int tag, String valueString, byte[] valueBytes) {
            int lastCharIndex = -1;
            // "Smith, John" gives "John Smith". The value needs a comma, a non-empty part before
            // it and non-empty first names; otherwise the result is null.
            int pos = valueString.indexOf(',');
            if (pos >= 0) {
                String lastName = valueString.substring(lastCharIndex + 1, pos).trim();
                lastCharIndex = pos;
                String extra = null;
                String remainder = valueString.substring(lastCharIndex + 1);
                // Trailing text in parentheses is kept and placed after the last name: "Bach,
                // Johann Sebastian (composer)" gives "Johann Sebastian Bach (composer)". The
                // character just before '(' is dropped along with it.
                if (remainder.length() > 0 && remainder.charAt(remainder.length() - 1) == ')') {
                    pos = remainder.lastIndexOf('(');
                    if (pos >= 0) {
                        extra = remainder.substring(pos);
                        remainder = remainder.substring(0, pos - 1);
                    }
                }
                String firstNames = remainder.trim();
                // Each further comma moves the part after it to the front: "Smith, A, B" gives
                // first names "B A" and the result "B A Smith".
                while ((pos = firstNames.indexOf(',')) >= 0) {
                    String firstName1 = firstNames.substring(0, pos).trim();
                    String firstName2 = firstNames.substring(pos + 1).trim();
                    firstNames = firstName2 + ' ' + firstName1;
                }
                if (!"".equals(lastName) && !"".equals(firstNames)) {
                    String nameString = null;
                    if (extra == null) {
                        nameString = firstNames + ' ' + lastName;
                    } else {
                        nameString = firstNames + ' ' + lastName + ' ' + extra;
                    }
                    IdentityString identityValueCommon = cachedTagValue(NO_TAG, nameString);
                    return newIdentityStringCustom(valueBytes, identityValueCommon, customType);
                }
            }
            return null;
        }
    }

    private class CustomTagRuleIgnore extends CustomTagRule {
        private String[] matches;

        /**
         * A word that extends an earlier entry, compared without case, is inserted before that
         * entry, so the longest prefix is tried first. An entry repeated in a different case is
         * dropped. For example, "Th" followed by "The" gives [The, Th].
         */
        public CustomTagRuleIgnore(int customType, ArrayList<String> ignoreWords) {
            super(customType);
            ArrayList<String> matchList = new ArrayList<String>();
            for (int i = 0; i < ignoreWords.size(); i++) {
                String ignoreWord = ignoreWords.get(i);
                int j;
                for (j = 0; j < matchList.size(); j++) {
                    String match = matchList.get(j);
                    int matchLength = match.length();
                    if (ignoreWord.regionMatches(true, 0, match, 0, matchLength)) {
                        if (ignoreWord.length() > matchLength) {
                            matchList.add(j, ignoreWord);
                        }
                        ignoreWord = null;
                        break;
                    }
                }
                if (ignoreWord != null) {
                    matchList.add(ignoreWord);
                }
            }
            if (log.isDebug()) {
                log.debug("CustomTagRuleIgnore: customType=" + customType + " matchList=" + matchList);
            }
            matches = matchList.toArray(new String[matchList.size()]);
        }

        public IdentityString createIdentityValue(int tag, String valueString, byte[] valueBytes) {
            for (int i = 0; i < matches.length; i++) {
                String match = matches[i];
                int matchLength = match.length();
                // A match ending in an apostrophe is moved in full; otherwise its last character
                // is left out of the moved part. "The " on "The Beatles" gives "Beatles, The", and
                // "L'" on "L'Arc" gives "Arc, L'". The value must be longer than the match, and
                // only the first matching entry applies.
                int lengthMod = match.endsWith("'") ? matchLength : matchLength - 1;
                if (valueString.length() > matchLength && valueString.regionMatches(true, 0, match, 0, matchLength)) {
                    String nameString = valueString.substring(matchLength).trim() + ", " + valueString.substring(0, lengthMod);
                    IdentityString identityValueCommon = cachedTagValue(NO_TAG, nameString);
                    return newIdentityStringCustom(valueBytes, identityValueCommon, customType);
                }
            }
            return null;
        }
    }

    private class CustomTagRuleList extends ArrayList<CustomTagRule> {
    }

    private abstract class TagValueRule {
        protected int targetTag;
        protected int[] sourceTags;

        public TagValueRule(int targetTag, int[] sourceTags) {
            this.targetTag = targetTag;
            this.sourceTags = sourceTags;
        }

        public abstract void updateTagValues(CachedAudioItem cachedAudioItem, int maxCustomTagContainers);
    }

    private class TagValueRuleCustom extends TagValueRule {
        private int customType;
        private Object sourceValues;

        public TagValueRuleCustom(int targetTag, int[] sourceTags, int customType, Object sourceValues) {
            super(targetTag, sourceTags);
            this.customType = customType;
            this.sourceValues = sourceValues;
        }

        public void updateTagValues(CachedAudioItem cachedAudioItem, int maxCustomTagContainers) {
            AudioItem audioItem = cachedAudioItem.getAudioItem();
            audioItem.updateTagValueCustom(targetTag, sourceTags, customType, cachedAudioItem, sourceValues);
        }
    }

    private class TagValueRuleDefault extends TagValueRule {
        private boolean[] isCustom;

        private Object sourceValues;

        public TagValueRuleDefault(int targetTag, int[] sourceTags, boolean[] isCustom, Object sourceValues) {
            super(targetTag, sourceTags);
            this.isCustom = isCustom;
            this.sourceValues = sourceValues;
        }

        public void updateTagValues(CachedAudioItem cachedAudioItem, int maxCustomTagContainers) {
            AudioItem audioItem = cachedAudioItem.getAudioItem();
            if (!audioItem.hasRuleTag(targetTag)) {
                // Source tags are tried in order, then the fixed sourceValues. The first non-null
                // one fills the target and the rest are ignored. The rule does nothing once the
                // target already has rule values. isCustom needs an entry for each source tag; the
                // fixed values count as non-custom.
                for (int i = 0; i <= sourceTags.length; i++) {
                    Object tagValues = i < sourceTags.length
                            ? audioItem.getTagValues(sourceTags[i])
                            : sourceValues;
                    boolean isCustomTag = i < sourceTags.length
                            ? isCustom[i]
                            : false;
                    if (tagValues != null) {
                        audioItem.addRuleTags(targetTag, tagValues, cachedAudioItem, maxCustomTagContainers, isCustomTag);
                        break;
                    }
                }
            }
        }
    }

    private class TagValueRuleMerge extends TagValueRule {
        private boolean[] isCustom;

        private Object sourceValues;

        public TagValueRuleMerge(int targetTag, int[] sourceTags, boolean[] isCustom, Object sourceValues) {
            super(targetTag, sourceTags);
            this.isCustom = isCustom;
            this.sourceValues = sourceValues;
        }

        public void updateTagValues(CachedAudioItem cachedAudioItem, int maxCustomTagContainers) {
            AudioItem audioItem = cachedAudioItem.getAudioItem();
            // Unlike the default rule, every non-null source and then the fixed values are added,
            // whether or not the target already has values.
            for (int i = 0; i <= sourceTags.length; i++) {
                Object tagValues = i < sourceTags.length
                        ? audioItem.getTagValues(sourceTags[i])
                        : sourceValues;
                boolean isCustomTag = i < sourceTags.length
                        ? isCustom[i]
                        : false;
                if (tagValues != null) {
                    audioItem.addRuleTags(targetTag, tagValues, cachedAudioItem, maxCustomTagContainers, isCustomTag);
                }
            }
        }
    }

}
