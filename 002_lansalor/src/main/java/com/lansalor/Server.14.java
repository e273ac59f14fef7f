package com.lansalor;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardOpenOption;
import java.nio.file.attribute.PosixFilePermission;
import java.nio.file.attribute.PosixFilePermissions;
import java.time.Instant;
import java.time.LocalDateTime;
import java.time.ZoneId;
import java.time.ZonedDateTime;
import java.time.format.DateTimeFormatter;
import java.time.format.DateTimeParseException;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.locks.Lock;

import org.midaza.Component;
import org.midaza.Log;
import org.midaza.PropertyCallback;
import org.midaza.PropertyListener;
import org.midaza.RuntimeActions;
import org.midaza.path.PathUtil;

public class Server implements Component, PropertyCallback, PropertyListener {

    private static final Charset UTF8_CHARSET = StandardCharsets.UTF_8;

    private Log log;

    private CacheItems[] allCacheItems;
    private Map<String, ArrayList<String>> tagUpdates;

    private boolean isMelco;

    private RuntimeActions runtime;

    private int recentAddedDates;
    private int recentPlayedFiles;

    private DateTimeFormatter dateTimeFormat = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss.SSS");
    /**
     * The trailing space makes this the 24-character line prefix of the date files; dateTimeFormat
     * is used only for debug output.
     */
    private DateTimeFormatter dateTimeFormatB = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss.SSS ");
    private Path addedDatesPath;
    private Lock lastAddedFileReadLock;
    private Lock lastAddedFileWriteLock;
    private Map<String, Long> addedDates;
    private long firstAddedDate;

    private LastItemsMap lastPlayedItems;
    private Path playedFilesPath;
    /**
     * This field is volatile because the async rewrite reads and sets it without holding
     * lastPlayedWriteLock.
     */
    private volatile int lastPlayedLines;
    private Lock lastPlayedWriteLock;
    private Lock lastPlayedFileWriteLock;
    private String lastPlayedAbsolutePath;
    private long lastPlayedTimeNow;

    /**
     * This queue is guarded by its own monitor in addLastPlayedQueue and checkLastPlayedQueue.
     */
    private ArrayDeque<Runnable> lastPlayedQueue = new ArrayDeque<>();

    /**
     * These are the tag file parser states. KEY follows '@', ADD follows '=', '-' or '+', AND
     * follows '&', and SKIP is outside any block.
     */
    private enum Tags {
        ADD, AND, KEY, SKIP
    };

    /**
     * rw-r--r--: the owner can read and write; the group and others can only read.
     */
    private static final Set<PosixFilePermission> ownerWriteableFile = PosixFilePermissions.fromString("rw-r--r--");

    /**
     * This wraps the RuntimeException thrown while building a path, so callers must handle it as a
     * checked exception.
     */
    public static class CreatePathException extends Exception {
        public CreatePathException(RuntimeException ex) {
            super(ex);
        }
    }

    private interface CacheItem extends ContainedItem {
        int getCacheLocation();
        ContainedItem createAlias(String alias);
        String getItemPath();
        String getItemAbsolutePath();
    }

    // Each '@' line starts a key; the following '=', '-', '+' and '&' lines are its updates
    private void getTagUpdates(Path path) {

        String fileName = PathUtil.toString(path);
        InputStream is;
        try {
            is = PathUtil.newInputStream(path);
        } catch (IOException ex) {
            log.error("LansaLor: tag update file not found: " + fileName);
            return;
        }

        log.verbose("Reading tag update file " + fileName);
        // The file is always read as UTF-8, whatever the platform default.
        BufferedReader br = new BufferedReader(new InputStreamReader(is, UTF8_CHARSET));
        Tags state = Tags.SKIP;
        String line;
        ArrayList<String> updates = null;
        String tagsKey = null;
        int lineNo = 0;

        try {
            while ((line = br.readLine()) != null) {
                // The check comes before the increment, so a byte-order mark is stripped only from
                // the first line.
                if (lineNo == 0 && line.startsWith("\uFEFF")) {
                    line = line.substring(1);
                }
                ++lineNo;
                line = trimEnd(line);
                // An empty line counts as ' ', so it is never an instruction. It closes an ADD
                // block and is ignored in SKIP.
                char firstChar = line.length() == 0 ? ' ' : line.charAt(0);

                if (firstChar == '@') {
                    checkTagUpdateLine(line, path);
                    if (state == Tags.SKIP || state == Tags.ADD) {
                        state = Tags.KEY;
                        tagsKey = line.substring(1);
                        updates = new ArrayList<String>();
                        if (tagUpdates.containsKey(tagsKey))
                            log.error("LansaLor: duplicate '@' instruction in line " + lineNo + " of " + fileName);
                        // A duplicate key is logged but still replaces the earlier key's update
                        // list.
                        tagUpdates.put(tagsKey, updates);
                    } else if (state == Tags.KEY) {
                        int equalsAt = tagsKey.indexOf('=');
                        // The tag name up to and including '=' must match the first key. For key
                        // "Artist=X", the line "@Artist=Y" matches. If the key has no '=',
                        // equalsAt is -1, the length is 0, and any line matches.
                        if (!line.regionMatches(1, tagsKey, 0, equalsAt + 1))
                            log.error("LansaLor: non-matching '@' instruction in line " + lineNo + " of " + fileName);
                        String aliasKey = line.substring(1);
                        if (tagUpdates.containsKey(aliasKey))
                            log.error("LansaLor: duplicate '@' instruction in line " + lineNo + " of " + fileName);
                        // The alias key gets the same list object, so updates added after this
                        // line apply under both keys.
                        tagUpdates.put(aliasKey, updates);
                    } else {
                        log.error("LansaLor: unexpected instruction in line " + lineNo + " of " + fileName);
                    }
                } else if (firstChar == '=') {
                    checkTagUpdateLine(line, path);
                    // '=' and '-' are accepted only right after '@' or '&'. '+' may also follow
                    // another update, and '&' may also follow another '&'.
                    if (state == Tags.KEY || state == Tags.AND) {
                        int equalsAt = tagsKey.indexOf('=');
                        if (!line.regionMatches(1, tagsKey, 0, equalsAt + 1))
                            log.error("LansaLor: non-matching '=' instruction in line " + lineNo + " of " + fileName);
                        updates.add(line);
                        state = Tags.ADD;
                    } else {
                        log.error("LansaLor: unexpected instruction in line " + lineNo + " of " + fileName);
                    }
                } else if (firstChar == '-') {
                    checkTagUpdateLine(line, path);
                    if (state == Tags.KEY || state == Tags.AND) {
                        int equalsAt = tagsKey.indexOf('=');
                        // A '-' line must name either the whole key ("-Artist=X") or just the tag
                        // name without '=' ("-Artist"). The length check rules out a longer line
                        // that merely starts with the name.
                        if (!(line.substring(1).equals(tagsKey) ||
                                (line.length() == equalsAt + 1 && line.regionMatches(1, tagsKey, 0, equalsAt))))
                            log.error("LansaLor: non-matching '-' instruction in line " + lineNo + " of " + fileName);
                        updates.add(line);
                        state = Tags.ADD;
                    } else {
                        log.error("LansaLor: unexpected instruction in line " + lineNo + " of " + fileName);
                    }
                } else if (firstChar == '+') {
                    checkTagUpdateLine(line, path);
                    if (state == Tags.KEY || state == Tags.AND) {
                        updates.add(line);
                        state = Tags.ADD;
                    } else if (state == Tags.ADD) {
                        updates.add(line);
                    } else {
                        log.error("LansaLor: unexpected instruction in line " + lineNo + " of " + fileName);
                    }
                } else if (firstChar == '&') {
                    checkTagUpdateLine(line, path);
                    if (state == Tags.KEY || state == Tags.ADD) {
                        updates.add(line);
                        state = Tags.AND;
                    } else if (state == Tags.AND) {
                        updates.add(line);
                    } else {
                        log.error("LansaLor: unexpected instruction in line " + lineNo + " of " + fileName);
                    }
                } else if (state == Tags.ADD) {
                    state = Tags.SKIP;
                } else if (state != Tags.SKIP) {
                    log.error("LansaLor: unexpected instruction in line " + lineNo + " of " + fileName);
                }
            }

            log.debug("finished reading tag update file");
        } catch (IOException e) {
            checkStopping();
            log.errorEx("LansaLor: error reading tag update file " + fileName, e);
        } finally {
            try {
                br.close();
            } catch (IOException e) {
                // Error freeing resources to Operating System is not reported
            }
        }
    }

    private int readLastPlayedItems(Path path, LastItemsMap lastItemsMap, Lock readLock) {
        readLock.lock();
        try {
            String fileName = path.getFileName().toString();

            if (log.isDebug())
                log.debug("readLastPlayedItems: " + fileName);

            BufferedReader br;
            try {
                br = Files.newBufferedReader(path, UTF8_CHARSET);
            } catch (IOException e) {
                log.debug(fileName + " not found");
                return 0;
            }

            log.verbose("Reading " + fileName);
            String absolutePath;
            int firstNoMatchLine = 0;
            int noMatchCount = 0;
            int lineNo = 0, nLines = 0;
            String line;
            try {
                try {
                    // The map write lock is held for the whole read, so the map's readers see
                    // either none or all of the file's entries. Lock order is the caller's file
                    // lock first, then the map lock.
                    lastItemsMap.writeLock().lock();
                    while ((line = br.readLine()) != null) {
                        if (lineNo == 0 && line.startsWith("\uFEFF"))
                            line = line.substring(1);
                        ++lineNo;

                        LocalDateTime ld = null;
                        // Each line starts with a 24-character prefix in the dateTimeFormatB
                        // layout: 23 characters for date and time, then one space. The path starts
                        // at index 24.
                        if (line.length() >= 24)
                            try {
                                ld = dateTimeFormatB.parse(line.substring(0, 24), LocalDateTime::from);
                            } catch (DateTimeParseException ex) {
                            }
                        if (ld == null)
                            log.error("LansaLor: incorrect date and time on line " + lineNo + " of " + fileName);
                        // The local time is read in the system default zone, so the stored
                        // instants depend on that zone. In a daylight-saving overlap,
                        // ZonedDateTime.of picks the earlier offset, and a time in a gap is moved
                        // forward.
                        long t = ZonedDateTime.of(ld, ZoneId.systemDefault()).toInstant().toEpochMilli();
                        absolutePath = line.length() > 24 ? line.substring(24).trim() : "";
                        if ("".equals(absolutePath)) {
                            log.error("LansaLor: missing path on line " + lineNo + " of " + fileName);
                        }
                        String unescapedPath = unescapePath(absolutePath);
                        Path absolutePathP = null;
                        try {
                            absolutePathP = createPath(unescapedPath);
                        } catch (CreatePathException ex) {
                            log.error("LansaLor: incorrect path on line " + lineNo + " of " + fileName);
                        }
                        int itemLocation = getItemCacheLocation(absolutePathP);
                        String errMsg = getCacheLocationError(itemLocation);
                        CacheItem item = null;
                        // A path not found in the cache is kept as an UnknownItem. In verbose mode
                        // each such line is logged; otherwise they are counted and reported once
                        // after the loop.
                        if (errMsg != null) {
                            if (log.isVerbose())
                                log.verbose("Unknown path on line " + lineNo + " of " + fileName);
                            else {
                                ++noMatchCount;
                                if (firstNoMatchLine == 0)
                                    firstNoMatchLine = lineNo;
                            }
                            item = new UnknownItem(absolutePath);
                        } else {
                            // The top 3 bits of itemLocation pick the cache group, so groupNo is
                            // always 0 to 7. The unsigned shift keeps a negative location from
                            // giving a negative index; for example, 0x40000005 >>> 29 is 2.
                            int groupNo = itemLocation >>> 29;
                            item = allCacheItems[groupNo].locate(itemLocation);
                            if (item == null)
                                log.error("LansaLor internal error: unknown itemLocation 0x" + String.format("%08X", itemLocation) + " for " + absolutePath);
                        }

                        lastItemsMap.put(item, t);
                        ++nLines;
                    }

                    log.verbose("Finished reading " + lastItemsMap.itemCount() + " items from " + fileName);
                    if (noMatchCount > 0) {
                        String noMatchMsg = "Unknown path on line " + firstNoMatchLine + " of " + fileName;
                        if (noMatchCount > 1)
                            noMatchMsg += " (" + (noMatchCount - 1) + " others)";
                        log.warning(noMatchMsg);
                    }
                } finally {
                    lastItemsMap.writeLock().unlock();
                }
            } catch (IOException e) {
                checkStopping();
                log.errorEx("LansaLor: error reading " + fileName, e);
            } finally {
                try {
                    br.close();
                } catch (IOException e) {
                    // Error freeing resources to Operating System is not reported
                }
            }

            // The returned count includes lines whose path was unknown.
            return nLines;
        } finally {
            readLock.unlock();
        }
    }

    private void readAddedDates() {
        lastAddedFileReadLock.lock();
        try {
            String fileName = addedDatesPath.getFileName().toString();

            if (log.isDebug())
                log.debug("readAddedDates: " + fileName);

            BufferedReader br;
            try {
                br = Files.newBufferedReader(addedDatesPath, UTF8_CHARSET);
            } catch (IOException e) {
                log.debug(fileName + " not found");
                return;
            }

            log.verbose("Reading " + fileName);
            String absolutePath;
            int firstNoMatchLine = 0;
            int noMatchCount = 0;
            int lineNo = 0;

            String line;
            try {
                while ((line = br.readLine()) != null) {
                    if (lineNo == 0 && line.startsWith("\uFEFF"))
                        line = line.substring(1);
                    ++lineNo;

                    LocalDateTime ld = null;
                    if (line.length() >= 24)
                        try {
                            ld = dateTimeFormatB.parse(line.substring(0, 24), LocalDateTime::from);
                        } catch (DateTimeParseException ex) {
                        }
                    if (ld == null)
                        log.error("LansaLor: incorrect date and time on line " + lineNo + " of " + fileName);
                    long t = ZonedDateTime.of(ld, ZoneId.systemDefault()).toInstant().toEpochMilli();
                    absolutePath = line.length() > 24 ? line.substring(24).trim() : "";
                    if ("".equals(absolutePath)) {
                        log.error("LansaLor: missing path on line " + lineNo + " of " + fileName);
                    }
                    absolutePath = unescapePath(absolutePath);
                    try {
                        createPath(absolutePath);
                    } catch (CreatePathException ex) {
                        log.error("LansaLor: incorrect path on line " + lineNo + " of " + fileName);
                    }
                    // A later line for the same path overrides the earlier time. The path is
                    // stored unescaped, and createPath is used only to check that it parses.
                    addedDates.put(absolutePath, t);
                    // firstAddedDate is taken from the first line read, and only while it is still
                    // 0.
                    if (firstAddedDate == 0L)
                        firstAddedDate = t;
                    if (log.isDebug())
                        log.debug("readAddedDates: " + dateTimeFormat.format(LocalDateTime.ofInstant(Instant.ofEpochMilli(t), ZoneId.systemDefault())) + " " + absolutePath);
                }

                log.verbose("Finished reading " + addedDates.size() + " items from " + fileName);
                if (noMatchCount > 0) {
                    String noMatchMsg = "Unknown path on line " + firstNoMatchLine + " of " + fileName;
                    if (noMatchCount > 1)
                        noMatchMsg += " (" + (noMatchCount - 1) + " others)";
                    log.warning(noMatchMsg);
                }
            } catch (IOException e) {
                checkStopping();
                log.errorEx("LansaLor: error reading " + fileName, e);
            } finally {
                try {
                    br.close();
                } catch (IOException e) {
                    // Error freeing resources to Operating System is not reported
                }
            }
        } finally {
            lastAddedFileReadLock.unlock();
        }
    }

    private int writeLastItems(Path path, LastItemsMap lastItemsMap, Lock writeLock) {
        writeLock.lock();
        try {
            String fileName = path.getFileName().toString();

            log.debug("writeLastItems: " + fileName);

            // The file is written to a ".tmp" sibling in the same directory, and the target is
            // replaced by deleteAndRename only after the writer is closed.
            Path writeToFile = path.resolveSibling(fileName + ".tmp");

            BufferedWriter bw = null;
            try {
                if (isMelco)
                    ensureFileOwnerWriteable(writeToFile);
                bw = Files.newBufferedWriter(writeToFile, UTF8_CHARSET);
            } catch (IOException e) {
                checkStopping();
                log.errorEx("LansaLor: error opening file " + writeToFile, e);
            }

            int nLines = 0;

            try {
                // The map read lock is held only while entries are written, not during the rename.
                lastItemsMap.readLock().lock();
                try {
                    CacheItem thisItem;
                    ArrayDeque<CacheItem> queue = lastItemsMap.getLastItemsList();
                    // Polling empties the list returned by getLastItemsList. Items whose absolute
                    // path is null are skipped and not counted in nLines.
                    while ((thisItem = queue.poll()) != null) {
                        String absolutePath = thisItem.getItemAbsolutePath();
                        if (absolutePath != null) {
                            LocalDateTime ld = LocalDateTime.ofInstant(Instant.ofEpochMilli(lastItemsMap.get(thisItem)), ZoneId.systemDefault());
                            bw.write(dateTimeFormatB.format(ld) + escapePath(absolutePath));
                            bw.newLine();
                            ++nLines;
                        }
                    }
                } finally {
                    lastItemsMap.readLock().unlock();
                }
                try {
                    bw.close();
                } catch (IOException e) {
                    checkStopping();
                    log.errorEx("LansaLor: error closing file " + writeToFile, e);
                }
            } catch (IOException e) {
                try {
                    bw.close();
                } catch (IOException ex) {
                    // Error freeing resources to Operating System is not reported
                }
                checkStopping();
                log.errorEx("LansaLor: error writing file " + writeToFile, e);
            }

            String errMsg = deleteAndRename(writeToFile, path);

            if (errMsg != null) {
                checkStopping();
                log.error(errMsg);
            }

            return nLines;
        } finally {
            writeLock.unlock();
        }
    }

    private void ensureFileOwnerWriteable(Path path) throws IOException {
        // The permissions are reset whenever they differ from rw-r--r--, including when they are
        // wider. The POSIX permission calls need a file system that supports POSIX attributes.
        if (Files.isRegularFile(path)) {
            log.debug("ensureFileOwnerWriteable: regular file " + path);
            Set<PosixFilePermission> perms = Files.getPosixFilePermissions(path);
            if (!ownerWriteableFile.equals(perms)) {
                log.debug("ensureFileOwnerWriteable: setting permissions");
                Files.setPosixFilePermissions(path, ownerWriteableFile);
            }
        } else {
            log.debug("ensureFileOwnerWriteable: creating file");
            // Files.createFile fails if something other than a regular file already exists at the
            // path.
            Files.createFile(path, PosixFilePermissions.asFileAttribute(ownerWriteableFile));
        }
    }

    private int writeAddedDates(ArrayList<String> latestItems) {
        lastAddedFileWriteLock.lock();
        try {
            String fileName = addedDatesPath.getFileName().toString();
            if (log.isDebug())
                log.debug("writeAddedDates: " + fileName);
            String absolutePath;

            Path writeToFile = addedDatesPath.resolveSibling(fileName + ".tmp");

            BufferedWriter bw = null;
            try {
                if (isMelco)
                    ensureFileOwnerWriteable(writeToFile);
                bw = Files.newBufferedWriter(writeToFile, UTF8_CHARSET);
            } catch (IOException e) {
                checkStopping();
                log.errorEx("LansaLor: error opening file " + writeToFile, e);
            }

            int nLines = 0;

            try {
                int latestFrom = latestItems.size();
                // Only the last recentAddedDates entries are written. Example: with 120 paths and
                // a limit of 100, indexes 20 to 119 are written, giving 100 lines. If the limit is
                // at least the size, all paths are written.
                int latestTo = latestFrom > recentAddedDates ? latestFrom - recentAddedDates : 0;
                // Writes the most recent entries, oldest first
                for (int index = latestTo; index < latestFrom; index++) {
                    absolutePath = latestItems.get(index);
                    // Every path in latestItems must have an entry in addedDates, or unboxing the
                    // time fails.
                    LocalDateTime ld = LocalDateTime.ofInstant(Instant.ofEpochMilli(addedDates.get(absolutePath)), ZoneId.systemDefault());
                    bw.write(dateTimeFormatB.format(ld) + escapePath(absolutePath));
                    bw.newLine();
                    ++nLines;
                }
                try {
                    bw.close();
                } catch (IOException ex) {
                    checkStopping();
                    log.errorEx("LansaLor: error closing file " + writeToFile, ex);
                }
            } catch (IOException ex) {
                try {
                    bw.close();
                } catch (IOException ex2) {
                    // Error freeing resources to Operating System is not reported
                }
                checkStopping();
                log.errorEx("LansaLor: error writing file " + writeToFile, ex);
            }

            String errMsg = deleteAndRename(writeToFile, addedDatesPath);

            if (errMsg != null) {
                checkStopping();
                log.error(errMsg);
            }

            return nLines;
        } finally {
            lastAddedFileWriteLock.unlock();
        }
    }

    private void addLastPlayedItem(CacheItem thisLastItem, String filePath) {
        log.debug("addLastPlayedItem: item=" + thisLastItem + " path=" + filePath);
        // Every call queues its action and then starts a drain. A drain that is already running
        // may handle this action first, and then this drain finds the queue empty.
        addLastPlayedQueue(new AddLastPlayedAction(thisLastItem, filePath));
        final Runnable startAction = new Runnable() {
            public void run() {
                checkLastPlayedQueue();
            }
        };
        runtime.runAction(startAction);
    }

    private class AddLastPlayedAction implements Runnable {
        private CacheItem item;
        private String absolutePath;

        public AddLastPlayedAction(CacheItem item, String absolutePath) {
            this.item = item;
            this.absolutePath = absolutePath;
        }

        public void run() {
            log.debug("AddLastPlayedAction: item=" + item + " path=" + absolutePath);

            // If the file lock is busy, requeue this action and retry after a delay
            if (lastPlayedFileWriteLock.tryLock()) {
                try {
                    lastPlayedWriteLock.lock();
                    try {
                        long now = System.currentTimeMillis();

                        if (item != null) {
                            log.debug("adding item " + item.getTitle() + " to lastPlayedItems");
                            lastPlayedItems.put(item, now);
                            log.debug("AddLastPlayedAction: lastPlayedItems " + lastPlayedItems + " size=" + lastPlayedItems.itemCount());
                        }

                        // Update file if different path or more than 30 seconds later
                        if (!absolutePath.equals(lastPlayedAbsolutePath) || now >= lastPlayedTimeNow + 30000L) {
                            writeLastFile(playedFilesPath, now, absolutePath);
                            ++lastPlayedLines;
                            lastPlayedAbsolutePath = absolutePath;
                            lastPlayedTimeNow = now;
                        }

                        // lastPlayedLines counts appended lines since the last rewrite. Once it
                        // exceeds recentPlayedFiles, the whole file is rewritten from
                        // lastPlayedItems. Example: with a limit of 50, the 51st append triggers
                        // the rewrite, and the counter is reset to the number of lines written.
                        if (lastPlayedLines > recentPlayedFiles) {
                            // The rewrite takes lastPlayedFileWriteLock itself, so it cannot start
                            // until this action releases it. Appends that find the lock busy in
                            // the meantime are requeued.
                            runtime.runAsync(new Runnable() {
                                public void run() {
                                    // Check it again
                                    if (lastPlayedLines > recentPlayedFiles) {
                                        lastPlayedLines = writeLastItems(playedFilesPath, lastPlayedItems, lastPlayedFileWriteLock);
                                    }
                                }
                            });
                        }
                    } finally {
                        lastPlayedWriteLock.unlock();
                    }
                } finally {
                    lastPlayedFileWriteLock.unlock();
                }
            } else {
                // Reschedule after delay
                addLastPlayedQueue(this);
                final Runnable startAction = new Runnable() {
                    public void run() {
                        checkLastPlayedQueue();
                    }
                };

                // Start first at +30ms
                runtime.runAction(startAction, System.currentTimeMillis() + 30);
            }
        }
    }

    private void addLastPlayedQueue(Runnable action) {
        synchronized (lastPlayedQueue) {
            lastPlayedQueue.add(action);
        }
    }

    private void checkLastPlayedQueue() {
        Runnable action;
        log.debug("checkLastPlayedQueue: starting");
        // Do this until no more actions
        while (true) {
            // Each poll happens under the queue monitor, but the action runs outside it, so a
            // running action can requeue itself without deadlock. Each queued action is taken by
            // only one drain, even when several run at once.
            synchronized (lastPlayedQueue) {
                action = lastPlayedQueue.poll();
            }
            if (action == null)
                break;
            action.run();
        }
    }

    // Appends one timestamped path line to the given file
    private void writeLastFile(Path lastPlayedFileFName, long now, String absolutePath) {
        if (log.isDebug())
            log.debug("writeLastFile: " + lastPlayedFileFName.getFileName() + " " + absolutePath + " " + now);

        BufferedWriter bw = null;
        try {
            if (isMelco)
                ensureFileOwnerWriteable(lastPlayedFileFName);
            // CREATE and APPEND add one line to the end, creating the file if needed. The file is
            // opened and closed for each line.
            bw = Files.newBufferedWriter(lastPlayedFileFName, UTF8_CHARSET, StandardOpenOption.CREATE, StandardOpenOption.APPEND);
        } catch (IOException e) {
            log.errorEx("LansaLor: error opening file " + lastPlayedFileFName, e);
        }

        LocalDateTime ld = LocalDateTime.ofInstant(Instant.ofEpochMilli(now), ZoneId.systemDefault());
        String line = dateTimeFormatB.format(ld) + escapePath(absolutePath);

        try {
            bw.write(line);
            bw.newLine();

            try {
                bw.close();
            } catch (IOException e) {
                log.errorEx("LansaLor: error closing file " + lastPlayedFileFName, e);
            }
        } catch (IOException e) {
            try {
                bw.close();
            } catch (IOException e2) {
                // Error freeing resources to Operating System is not reported
            }
            log.errorEx("LansaLor: error writing file " + lastPlayedFileFName, e);
        }
    }

    private String trimEnd(String s) {
        int i = s.length();
        // Every trailing character at or below ' ' is removed, including tabs and control
        // characters. For example, "abc \t" becomes "abc". The same string is returned when
        // nothing is removed.
        while (i > 0 && s.charAt(i - 1) <= ' ') {
            i--;
        }
        return i == s.length() ? s : s.substring(0, i);
    }
}
