/*
 * Catalogs one directory's audio items at a time. It assigns picture locations from image files
 * named after a track, group, album or disc, trying .jpg before .png, and falls back to the
 * directory's picture location. Runs of consecutive items and groups with equal tags are made to
 * share one tag array. When the directory holds an AlbumSet, or dirIsPart is set, its albums are
 * merged with earlier albums of the same title through mergeAlbums; other albums are built at once
 * by constructAlbum into allItems and allAlbums. processDir reads the per-directory maps and lists
 * and clears them at the end, while mergeAlbums, cachedTags and nextKey carry over between calls.
 */
package com.lansalor;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;

import org.midaza.Component;
import org.midaza.Log;
import org.midaza.PropertyCallback;
import org.midaza.PropertyListener;

public class Server implements Component, PropertyCallback, PropertyListener {

  /**
   * Tag id passed to hasTag by setArtistTags; the value -1 switches off creation of the artist
   * index.
   */
  private int ARTISTINDEX_TAG;
  private int ARTISTVALUE_TAG;
  /**
   * Marker artist that checkAlbumArtists gives to albums with conflicting artists. It is compared
   * by reference, so any album carrying it is skipped by later conflict checks, and constructAlbum
   * turns it into a null artist.
   */
  private IdentityString ALBUMARTIST_ERROR;

  private Log log;

  private ItemList allItems;
  private AlbumList allAlbums;

  /**
   * When non-zero, processDir first makes this many test copies of every directory item and
   * updates their tags.
   */
  private int testScalable;

  /**
   * Last tag array handed out for sharing. An item or group whose tags equal it is pointed at this
   * same array object instead of keeping its own. The field is kept between groups, albums and
   * processDir calls.
   */
  private Object[] cachedTags;
  /**
   * Tag array last handled by setArtistTags; an item whose array is this same object is skipped.
   */
  private Object[] prevItemTags;

  /**
   * Per-directory album lookup by title; several titles may map to one album, so processDir walks
   * a set of its values.
   */
  private Map<IdentityString, CompleteAlbum> dirAlbums;
  private Map<CompleteAlbum, Map<IdentityString, Group>> dirAlbumGroups;
  private Map<IdentityString, Group> nonAlbumGroups;
  /**
   * Item-to-group map for the current directory; the groups in its values are also listed in
   * dirAlbumGroups under their album.
   */
  private Map<AudioItem, Group> dirItemGroups;
  private ArrayList<CachedAudioItem> nonPictureItems;
  /**
   * Picture location for each item or group, as returned by getArtFileCacheEntry or taken from the
   * directory; a location of 0 is never stored.
   */
  private Map<ContainedItem, Integer> pictureLocations;
  /**
   * Albums by title across directories, used only when an album goes through the merge path;
   * processDir never clears it.
   */
  private Map<IdentityString, CompleteAlbum> mergeAlbums;
  private Map<CompleteAlbum, Map<IdentityString, Group>> mergeAlbumGroups;
  private Map<CompleteAlbum, Map<AudioItem, Group>> mergeAlbumItemGroups;
  /**
   * When true, every album of the directory goes through the merge path, not only AlbumSets.
   */
  private boolean dirIsPart;
  /**
   * Heap-use reporting is on when this is positive: each stage of processDir warns if the heap
   * grew by more than 100000 bytes.
   */
  private int resourceInfo;
  /**
   * Next key to hand out; it is incremented on every use, so keys from it are never reused.
   */
  private int nextKey;

  /**
   * Runs three stages in order: picture lookup for single items, tag sharing and artist tags for
   * groups outside albums, and then album merging or construction. Each stage clears its own input
   * collection when it finishes, and the last stage clears the three per-directory album maps.
   */
  private void processDir(Path dirPath, String dirName, Map<String,PictureFileInfo> dirFiles, int dirPictureLocation, ArrayList<CachedAudioItem> dirItems) {

    if (testScalable != 0) {
      // Create & update for testcode -------------------------------------
      for (int j = 0; j < testScalable; j ++) {
        for (int i = 0; i < dirItems.size(); i ++) {
          CachedAudioItem cItem = dirItems.get(i).createTestCopy();
          cItem.updateTestCopy(j);
          cItem.updateTags();
        }
      }
    }

  /* --- NonPicture Item processing --------------------------------------- */

    long memUsed = 0;
    // The heap is only sampled when resourceInfo is positive, so memUsed stays 0 otherwise and the
    // warning below is skipped.
    if (resourceInfo > 0) memUsed = getHeapMemory();

    int numNonPictureItems = nonPictureItems.size();
    for (int cItemIndex = 0; cItemIndex < numNonPictureItems; cItemIndex++) {
      CachedAudioItem cAudioItem = nonPictureItems.get(cItemIndex);
      AudioItem audioItem = cAudioItem.getAudioItem();
      String relativePathStr = cAudioItem.getRelativePath();

    // fileNameStr = file name without extension or path

      String fileNameStr = relativePathStr.substring(relativePathStr.lastIndexOf('/') + 1);
      // The name runs from the last slash up to the last dot, e.g. "cd1/Track.1.flac" gives
      // "Track.1"; a name like ".flac" becomes empty and the lookup below is skipped.
      int extIndex = fileNameStr.lastIndexOf('.');
      if (extIndex != -1) {
        fileNameStr = fileNameStr.substring(0,extIndex);
      }

      // Look for trackname-specific picture file
      String checkedName = checkFileName(fileNameStr);
      Path picPath = null;
      String mediaType = null;
      // An empty base name skips the lookup. checkFileName has already been called, but its result
      // is then unused.
      if (!"".equals(fileNameStr)) {
        try {
          Path tryPath = createPath(dirPath, checkedName + ".jpg");
          // createPath failures are swallowed, so a name that cannot form a path is treated the
          // same as a missing image. In that case the .png candidate, and then the directory
          // picture, are tried next.
          if (artFileExists(tryPath, dirFiles)) {
            picPath = tryPath;
            mediaType = "image/jpeg";
          }
        } catch (CreatePathException ignore) {}
        if (picPath == null) {
          try {
            Path tryPath = createPath(dirPath, checkedName + ".png");
            if (artFileExists(tryPath, dirFiles)) {
              picPath = tryPath;
              mediaType = "image/png";
            }
          } catch (CreatePathException ignore) {}
        }
      }

      // A track-specific image wins over the directory picture. With no image and a
      // dirPictureLocation of 0, the item gets no entry at all.
      if (picPath != null) {
        pictureLocations.put(audioItem,getArtFileCacheEntry(picPath, mediaType, dirFiles));
      } else if (dirPictureLocation != 0) {
        pictureLocations.put(audioItem,dirPictureLocation);
      }
    }

    if (resourceInfo > 0) {
      long increment = getHeapMemory() - memUsed;
      if (increment > 100000) {
        log.warning("resourceInfo: used " + increment + " bytes for nonPictureItems in directory " + dirName);
      }
    }
    nonPictureItems.clear();        // CachedAudioItems not used after previous loop finishes

  /* --- Album/Group/Item cataloging ---------------------------------------- */

    long heapUsed = 0;
    if (resourceInfo > 0) heapUsed = getHeapMemory();

    for (Group nonAlbumGroup : nonAlbumGroups.values()) {
      int groupSize = nonAlbumGroup.size();

      // Image lookup is skipped for groups that already have a picture item. A found location is
      // stored both for the group and for every one of its tracks.
      if (nonAlbumGroup.getPictureItem() == null) {

        // Look for groupname-specific picture file
        String checkedName = checkFileName(nonAlbumGroup.getTitle());
        Path picPath = null;
        String mediaType = null;
        try {
          Path tryPath = createPath(dirPath, checkedName + ".jpg");
          if (artFileExists(tryPath, dirFiles)) {
            picPath = tryPath;
            mediaType = "image/jpeg";
          }
        } catch (CreatePathException ignore) {}
        if (picPath == null) {
          try {
            Path tryPath = createPath(dirPath, checkedName + ".png");
            if (artFileExists(tryPath, dirFiles)) {
              picPath = tryPath;
              mediaType = "image/png";
            }
          } catch (CreatePathException ignore) {}
        }

        int picLocation = 0;
        if (picPath != null) {
          picLocation = getArtFileCacheEntry(picPath, mediaType, dirFiles);
        } else if (dirPictureLocation != 0) {
          picLocation = dirPictureLocation;
        }
        if (picLocation != 0) {
          pictureLocations.put(nonAlbumGroup,picLocation);
          for (int i = 0; i < groupSize; i++) {
            pictureLocations.put(nonAlbumGroup.get(i),picLocation);
          }
        }
      }

      // The first track after sortTracks is tied to the group's tags through copyTags. The group
      // then either adopts cachedTags, if the values are equal, or its own array becomes the new
      // cachedTags. Either way the first track ends up holding the same array object as the group.
      int p = 1;
      nonAlbumGroup.sortTracks();
      AudioItem item = nonAlbumGroup.get(0);
      item.copyTags(nonAlbumGroup);
      if (nonAlbumGroup.tagsEquals(cachedTags)) {
        nonAlbumGroup.setTags(cachedTags);
      } else {
        cachedTags = nonAlbumGroup.getTags();
      }
      item.setTags(cachedTags);

      // Each later track shares cachedTags when its values match. Otherwise its own array becomes
      // cachedTags and is tied to the group again, so one array is shared by each run of equal
      // tracks.
      while (p < groupSize) {
        item = nonAlbumGroup.get(p);
        if (item.tagsEquals(cachedTags)) {
          item.setTags(cachedTags);
        } else {
          // If the group still holds the cached array, the group's tags are cloned before
          // cachedTags moves on to this track's array.
          if (cachedTags == nonAlbumGroup.getTags()) nonAlbumGroup.cloneTags();
          cachedTags = item.getTags();
          item.copyTags(nonAlbumGroup);

          if (nonAlbumGroup.tagsEquals(cachedTags)) nonAlbumGroup.setTags(cachedTags);
        }
        p++;
      }

      // The group and items are complete at this point.
      // Set the artistvalue and artistindex tags

      setArtistTags(nonAlbumGroup);
      // The group itself was handled just above, so the track loop starts at index 0. Tracks that
      // share the previous array object are skipped inside setArtistTags.
      p = 0;
      while (p < groupSize) {
        setArtistTags(nonAlbumGroup.get(p));
        p++;
      }
    }

    if (resourceInfo > 0) {
      long increment = getHeapMemory() - heapUsed;
      if (increment > 100000) {
        log.warning("resourceInfo: used " + increment + " bytes for nonAlbumGroups in directory " + dirName);
      }
    }
    nonAlbumGroups.clear();         // Items have been sorted into groups

    if (resourceInfo > 0) heapUsed = getHeapMemory();

    // Building a set removes repeated values, so an album reachable under several titles is
    // handled once.
    HashSet<CompleteAlbum> dirAlbumsSet = new HashSet<CompleteAlbum>(dirAlbums.values());

    for (CompleteAlbum dirAlbum : dirAlbumsSet) {

      // Picture locations and album artist checks for the album and its discs

      IdentityString baseTitle = dirAlbum.getIdentityTitle();

      if (log.isTrace()) {
        log.trace("processDir: dirAlbum " + baseTitle);
      }

      computePictureLocation(dirPath, dirAlbum, dirPictureLocation, dirFiles);
      if (dirAlbum instanceof AlbumSet) {
        AlbumSet dirAlbumSet = (AlbumSet) dirAlbum;
        if (log.isTrace()) {
          log.trace("processDir: dirAlbumSet " + dirAlbumSet);
        }

        // Every non-null disc gets its own picture lookup and is checked against the set's artist.
        // Each pair of discs is also compared once (disc < discCompare), so with three discs the
        // pairs are 1-2, 1-3 and 2-3.
        for (int disc = 1; disc <= dirAlbumSet.numDiscs(); disc++) {
          AlbumDisc discAlbum = dirAlbumSet.getDisc(disc);
          if (discAlbum != null) {
            computePictureLocation(dirPath, discAlbum, dirPictureLocation, dirFiles);
            checkAlbumArtists(dirAlbum, "album", discAlbum, "disc " + disc, baseTitle);
            for (int discCompare = disc+1; discCompare <= dirAlbumSet.numDiscs(); discCompare ++) {
              AlbumDisc comparisonDisc = dirAlbumSet.getDisc(discCompare);
              if (comparisonDisc != null) {
                checkAlbumArtists(discAlbum, "disc " + disc, comparisonDisc, "disc " + discCompare, baseTitle);
              }
            }
          }
        }
      }

      CompleteAlbum albumToAdd = null;

      // A plain album in a directory that is not a part is built right away and never enters
      // mergeAlbums.
      boolean mergeTest = (dirAlbum instanceof AlbumSet) || dirIsPart;
      if (!mergeTest) {
        constructAlbum(dirAlbum, dirItemGroups);
        continue;
      }
      CompleteAlbum matchingAlbum = mergeAlbums.get(baseTitle);
      if (log.isTrace()) {
        log.trace("processDir: album " + matchingAlbum);
      }

      if (matchingAlbum != null) {
        CompleteAlbum prevMatch = null;

        // Walks the artist matches of the earlier album with the same title, passing the previous
        // match back in to get the next one. A null result adds dirAlbum as a separate album with
        // that title, and nothing is merged.
        for (;;) {
          // Try to use artist tags for albums with the same title

          CompleteAlbum newMatch = matchingAlbum.getNextArtistMatch(dirAlbum,prevMatch);
          if (log.isTrace()) {
            log.trace("processDir: nextMatch " + newMatch + " for " + matchingAlbum.getTitle());
          }
          if (newMatch == null) {
            matchingAlbum.addAlbumSameTitle(dirAlbum);
            matchingAlbum = null;
            break;
          }
          AlbumSet newSet = null; // exists only if newMatch is an AlbumSet
          if (newMatch instanceof AlbumSet) {
            newSet = (AlbumSet) newMatch;
          }

          boolean exactMatch = false;
          // Match filters are compared only when either side has more than one disc, or when the
          // directory is a part and the candidate is not an AlbumSet or is a part itself. For two
          // single-disc albums outside a part directory, exactMatch stays false and the search
          // moves on.
          if (dirAlbum.numDiscs() > 1 || newMatch.numDiscs() > 1 || (dirIsPart && (newSet == null || newSet.isPart()))) {
            String matchTag1 = dirAlbum.getMatchFilter();
            String matchTag2 = newMatch.getMatchFilter();
            // Two null filters count as equal, so two albums without a filter match each other.
            exactMatch = (matchTag1 == null) ? (matchTag2 == null) : matchTag1.equals(matchTag2);
          }
          if (exactMatch) {
            if (log.isTrace()) {
              log.trace("processDir: exact match for " + matchingAlbum.getTitle());
            }
            matchingAlbum = newMatch;
            break;
          }
          prevMatch = newMatch;
        }
      } else {
        // First album seen with this title: it becomes the merge target for later directories, and
        // matchingAlbum stays null so dirAlbum is used as the album to add.
        mergeAlbums.put(baseTitle,dirAlbum);
      }

      if (matchingAlbum != null) {
        // combine contents
        if (log.isTrace()) {
          log.trace("processDir: merge contents for " + matchingAlbum.getTitle());
        }
        matchingAlbum.mergeContents(dirAlbum);
        int disc = 1;
        // Discs are merged slot by slot. A slot missing on the target receives dirAlbum's disc,
        // and a slot present on both has its contents merged.
        while (disc <= dirAlbum.numDiscs()) {
          AlbumDisc dirDisc = ((AlbumSet) dirAlbum).getDisc(disc);
          if (dirDisc != null) {
            AlbumDisc matchDisc = (disc <= matchingAlbum.numDiscs()) ? ((AlbumSet) matchingAlbum).getDisc(disc) : null;
            if (matchDisc == null) {
              if (log.isTrace()) {
                log.trace("processDir: adding disc " + disc + " to " + matchingAlbum.getTitle());
              }
              // A target that is not yet an AlbumSet is replaced by a new set with the same title,
              // artist, artist type, picture item and items. Each item is pointed at the new set
              // through setAlbumPart.
              if (!(matchingAlbum instanceof AlbumSet)) {
                if (log.isTrace()) {
                  log.trace("processDir: creating AlbumSet for " + matchingAlbum.getTitle());
                }
                AlbumSet newSet = new AlbumSet(baseTitle);
                newSet.setAlbumArtist(matchingAlbum.getArtist());
                newSet.setArtistType(matchingAlbum.getArtistType());
                newSet.setPictureItem(matchingAlbum.getPictureItem());
                ArrayList<Item> matchingAlbumItems = matchingAlbum.getItems();
                for (int i = 0; i < matchingAlbumItems.size(); i ++) {
                  AudioItem aItem = (AudioItem) matchingAlbumItems.get(i);
                  aItem.setAlbumPart(newSet);
                }
                ArrayList<Item> newSetItems = newSet.getItems();
                newSetItems.addAll(matchingAlbumItems);
                // The new set takes the old album's place under the title, and the old album's
                // group maps are re-keyed to the set, so lookups by albumToAdd below find them.
                mergeAlbums.put(baseTitle,newSet);
                Map<IdentityString,Group> matchingAlbumGroupHash = mergeAlbumGroups.remove(matchingAlbum);
                if (matchingAlbumGroupHash != null) {
                  mergeAlbumGroups.put(newSet,matchingAlbumGroupHash);
                }
                Map<AudioItem,Group> matchingAlbumItemGroupHash = mergeAlbumItemGroups.remove(matchingAlbum);
                if (matchingAlbumItemGroupHash != null) {
                  mergeAlbumItemGroups.put(newSet,matchingAlbumItemGroupHash);
                }
                matchingAlbum = newSet;
              }
              ((AlbumSet) matchingAlbum).addDisc(dirDisc);
            } else {    // combine contents
              if (log.isTrace()) {
                log.trace("processDir: merge contents for disc " + disc + " of " + matchingAlbum.getTitle());
              }
              matchDisc.mergeContents(dirDisc);
            }
          }
          disc++;
        }
      }
      albumToAdd = matchingAlbum;
      if (albumToAdd == null) {
        albumToAdd = dirAlbum;
      }
      // add item groups to albumToAdd
      Map<IdentityString,Group> dirGroupHash = dirAlbumGroups.get(dirAlbum);
      // Groups from this directory are attached to the album they now belong to. If the target has
      // no groups yet, it takes dirGroupHash as is and gets a new item map holding only this
      // album's items. containsValue scans the whole group map for each directory item.
      Map<IdentityString,Group> matchGroupHash = mergeAlbumGroups.get(albumToAdd);
      Map<AudioItem,Group> matchItemGroupHash = mergeAlbumItemGroups.get(albumToAdd);
      if (dirGroupHash != null) {
        if (matchGroupHash == null) {
          mergeAlbumGroups.put(albumToAdd,dirGroupHash);
          matchItemGroupHash = new HashMap<AudioItem,Group>();
          for (Map.Entry<AudioItem,Group> entry : dirItemGroups.entrySet()) {
            Group group = entry.getValue();
            if (dirGroupHash.containsValue(group)) {
              matchItemGroupHash.put(entry.getKey(),entry.getValue());
            }
          }
          mergeAlbumItemGroups.put(albumToAdd,matchItemGroupHash);
        } else {
          // A group title already present on the target keeps its existing group. Items from this
          // directory are mapped through the title to that stored group, so tracks of a group
          // split across directories end up in one Group.
          for (Map.Entry<IdentityString,Group> entry : dirGroupHash.entrySet()) {
            IdentityString key = entry.getKey();
            if (!matchGroupHash.containsKey(key)) {
              matchGroupHash.put(key,entry.getValue());
            }
          }
          for (Map.Entry<AudioItem,Group> entry : dirItemGroups.entrySet()) {
            Group group = entry.getValue();
            if (dirGroupHash.containsValue(group)) {
              matchItemGroupHash.put(entry.getKey(),matchGroupHash.get(group.getIdentityTitle()));
            }
          }
        }
      }
    }

    if (resourceInfo > 0) {
      long increment = getHeapMemory() - heapUsed;
      if (increment > 100000) {
        log.warning("resourceInfo: used " + increment + " bytes for dirAlbums in directory " + dirName);
      }
    }
    // mergeAlbums is left alone because it must persist across directories.
    dirAlbums.clear();              // Items have been sorted into albums
    dirAlbumGroups.clear();
    dirItemGroups.clear();

  }

  // computePictureLocation determines the picture location for an album
  // or a dirAlbumSet disc

  private void computePictureLocation(Path dirPath, CompleteAlbum albumObject,
                    int dirPictureLocation, Map<String,PictureFileInfo> dirFiles) {
    // A null album title gives an empty name, which skips the image search. The album then gets
    // dirPictureLocation only if that is non-zero; otherwise its picture location is left as it
    // was.
    IdentityString baseTitle = albumObject.getIdentityTitle();
    String fileNameStr = (baseTitle != null) ? checkFileName(baseTitle.toString()) : "";
    Path picPath = null;
    String mediaType = null;
    if (!"".equals(fileNameStr)) {
      try {
        Path tryPath = createPath(dirPath, fileNameStr + ".jpg");
        if (artFileExists(tryPath, dirFiles)) {
          picPath = tryPath;
          mediaType = "image/jpeg";
        }
      } catch (CreatePathException ignore) {}
      if (picPath == null) {
        try {
          Path tryPath = createPath(dirPath, fileNameStr + ".png");
          if (artFileExists(tryPath, dirFiles)) {
            picPath = tryPath;
            mediaType = "image/png";
          }
        } catch (CreatePathException ignore) {}
      }
    }
    if (picPath != null) albumObject.setPictureLocation(getArtFileCacheEntry(picPath, mediaType, dirFiles));
    else if (dirPictureLocation != 0) albumObject.setPictureLocation(dirPictureLocation);
  }

  /**
   * Flags a conflict only when both artists are non-null, differ by reference, neither already
   * holds ALBUMARTIST_ERROR, and both have the same artist type. Both albums then get the marker
   * and lose their album artist tags. Example: discs with artists A, B, B. Disc 1 against disc 2
   * marks both as errors, so the checks 1-3 and 2-3 are skipped and disc 3 keeps B.
   */
  private void checkAlbumArtists(CompleteAlbum albumObject, String objectName,
                        CompleteAlbum comparisonAlbum, String comparisonName, IdentityString baseTitle) {

      if (albumObject.getArtist() != null && comparisonAlbum.getArtist() != null &&
            albumObject.getArtist() != comparisonAlbum.getArtist() &&
            albumObject.getArtist() != ALBUMARTIST_ERROR &&
            comparisonAlbum.getArtist() != ALBUMARTIST_ERROR &&
            albumObject.getArtistType() == comparisonAlbum.getArtistType()) {

        // Different values for artist within the album, ignore all else
        // and make an entry in the error log
        log.warning("Warning: conflicting " +
          ((albumObject.getArtistType() == 4) ? "ALBUMARTIST" : "ALBUM ARTIST")
          + " values ignored for album " + baseTitle);
        log.warning(" " + objectName + ": " + albumObject.getArtist());
        log.warning(" " + comparisonName + ": " + comparisonAlbum.getArtist());
        albumObject.setAlbumArtist(ALBUMARTIST_ERROR);
        albumObject.removeAlbumArtistTags();
        comparisonAlbum.setAlbumArtist(ALBUMARTIST_ERROR);
        comparisonAlbum.removeAlbumArtistTags();
      }
  }

  /** constructAlbum:
  *
  * creates & updates groups, then adds albums to allAlbums
  */

  private void constructAlbum(CompleteAlbum album, Map<AudioItem,Group> albumGroupHash) {

    // Builds the final album. It settles the album artist, applies group membership in track order
    // (after checking each group), adds items and groups to allItems, sets album artist tags, and
    // then registers the album and gives keys to its discs. Track traversal covers the album's own
    // list first and then each non-null disc in order.
    AlbumSet dirAlbumSet = null;
    CompleteAlbum nextAlbum = album;
    boolean discListResized = false;
    AlbumDisc discAlbum;
    int numDiscs = 0;
    IdentityString albumArtist;

    byte artistType;
    if (album instanceof AlbumSet) {
      dirAlbumSet = (AlbumSet) album;
      numDiscs = dirAlbumSet.numDiscs();
      // Starts as true only for a set that has discs but no items of its own. It turns false as
      // soon as any disc slot is empty or any disc has a title, so discs are merged only when
      // every slot holds an untitled disc.
      discListResized = (numDiscs != 0) && (dirAlbumSet.size() == 0);
      int disc = 1;
      while (disc <= numDiscs) {
        discAlbum = dirAlbumSet.getDisc(disc);
        if (discAlbum != null) {
          // copy picture from disc album to the set
          if (dirAlbumSet.getPictureItem() == null) dirAlbumSet.setPictureItem(discAlbum.getPictureItem());
          if (dirAlbumSet.getPictureLocation() == 0) dirAlbumSet.setPictureLocation(discAlbum.getPictureLocation());
          if (discAlbum.getIdentityTitle() != null) {
            discListResized = false;
          } else {
            // Untitled discs get a default title even when they are merged away later.
            discAlbum.setDefaultTitle();
          }
          discAlbum.sortItems();
          // compare album artists of the set and its discs
          checkAlbumArtists(dirAlbumSet, "album", discAlbum, "disc " + disc, dirAlbumSet.getIdentityTitle());
          int discCompare = disc+1;
          while (discCompare <= numDiscs) {
            CompleteAlbum comparisonDisc = dirAlbumSet.getDisc(discCompare);
            if (comparisonDisc != null) checkAlbumArtists(discAlbum, "disc " + disc, comparisonDisc, "disc " + discCompare, dirAlbumSet.getIdentityTitle());
            discCompare++;
          }
        } else {
          discListResized = false;
        }
        disc++;
      }
      // A set's artist comes from computeAlbumArtist. An error marker becomes a null artist with
      // type 0, and this value is then pushed to every disc whose artist or type differs.
      albumArtist = dirAlbumSet.computeAlbumArtist(true);
      artistType = dirAlbumSet.getArtistType();
      if (albumArtist == ALBUMARTIST_ERROR) {
        albumArtist = null;
        artistType = 0;
      }
      int trackNumber = 1;
      while (trackNumber <= numDiscs) {
        discAlbum = dirAlbumSet.getDisc(trackNumber);
        if (discAlbum != null) {
          // give the disc the set's album artist if it differs
          if ((albumArtist != discAlbum.getArtist()) || (artistType != discAlbum.getArtistType())) {
            discAlbum.setAlbumArtist(albumArtist, artistType);
          }
        }
        trackNumber++;
      }
    } else {
      albumArtist = album.getArtist();
      artistType = album.getArtistType();
      if (albumArtist == ALBUMARTIST_ERROR) {
        albumArtist = null;
        artistType = 0;
      }
    }
    // Clears the marker that setArtistTags compares tag arrays against, so nothing from an earlier
    // call counts as the previous array.
    prevItemTags = null;

    if ((albumArtist != album.getArtist()) || (artistType != album.getArtistType())) {
      album.setAlbumArtist(albumArtist, artistType);
    }
    if (albumArtist != null) {
      log.debug("album=" + album.getTitle() + " albumArtist=" + albumArtist + " artistType=" + artistType);
    }
    album.sortItems();

    // All discs untitled and no items directly in the set: merge the discs
    if (discListResized) {
      // With numDiscs at 0, every disc loop below treats the set as one list.
      dirAlbumSet.mergeDiscs();
      numDiscs = 0;                       // the disc loops below are bypassed
    }

    int trackNumber = 0;
    int disc = 0;
    boolean lastItem = false;
    while (!lastItem) {
      while (trackNumber < nextAlbum.size()) {

        Item item = nextAlbum.get(trackNumber);
        Group group = null;
        // group can only be non-null when albumGroupHash is non-null, so the lookahead code below
        // uses the map without a check.
        if (albumGroupHash != null) {
          group = albumGroupHash.get(item);
        }

        if (group != null) {              // item is part of a group
          // Check for multiple discs, nonconsecutive tracks.
          // If the group spans tracks in different discs or contains
          // non-consecutive tracks, log an error and ungroup its tracks.

          boolean deactivated = false;
          // First lookahead: groupEnd advances while the next tracks belong to the same group,
          // ending at the first track after the run. If the run reaches the end of the list and
          // the first track of the next non-null disc is in the group, the group spans discs.
          int groupEnd = trackNumber;
          int lookAheadDisc = disc;
          CompleteAlbum lookAheadAlbum = nextAlbum;
          do {
            groupEnd++;
            if (groupEnd >= lookAheadAlbum.size()) {
              CompleteAlbum lookAheadDiscAlbum = null;
              lookAheadDisc++;
              while (lookAheadDisc <= numDiscs) {
                lookAheadDiscAlbum = dirAlbumSet.getDisc(lookAheadDisc);
                if (lookAheadDiscAlbum != null) break;
                lookAheadDisc++;
              }
              if (lookAheadDiscAlbum != null && albumGroupHash.get(lookAheadDiscAlbum.get(0)) == group) {
                log.warning("Error: group spans multiple discs: " + group.getTitle() +
                               " in album " + album.getTitle());
                deactivated = true;
              }
              break;
            }

          } while (albumGroupHash.get(lookAheadAlbum.get(groupEnd)) == group);

          if (!deactivated) {

            // Second lookahead: scans from the track after groupEnd through the rest of this list
            // and all later discs for another track of the group. The loop ends with scanDisc <=
            // numDiscs only when such a track was found. Example: tracks g, g, x, g give groupEnd
            // 2, and index 3 is found.
            int lookAheadTrack = groupEnd;
            int scanDisc = disc;
            do {
              lookAheadTrack++;
              if (lookAheadTrack >= lookAheadAlbum.size()) {
                scanDisc++;
                while (scanDisc <= numDiscs) {
                  lookAheadAlbum = dirAlbumSet.getDisc(scanDisc);
                  if (lookAheadAlbum != null) break;
                  scanDisc++;
                }
                if (scanDisc > numDiscs) break;
                lookAheadTrack = 0;
              }

            } while (albumGroupHash.get(lookAheadAlbum.get(lookAheadTrack)) != group);

            if (scanDisc <= numDiscs) {
              log.warning("Error: group contains tracks that aren't consecutive: " + group.getTitle() +
                            " in album " + album.getTitle());
              deactivated = true;
            }
          }

          // Removes this group's entry for the current track and every later track of the album
          // and its discs. continue then handles the current track again, now ungrouped, and later
          // members also fall through to the ungrouped branch.
          if (deactivated) {
            int removeTrack = trackNumber;
            int removeDisc = disc;
            CompleteAlbum removeAlbum = nextAlbum;
            for (;;) {
              if (albumGroupHash.get(item) == group) albumGroupHash.remove(item);

              removeTrack++;
              if (removeTrack >= removeAlbum.size()) {
                removeDisc++;
                while (removeDisc <= numDiscs) {
                  removeAlbum = dirAlbumSet.getDisc(removeDisc);
                  if (removeAlbum != null) break;
                  removeDisc++;
                }
                if (removeDisc > numDiscs) break;
                removeTrack = 0;
              }
              item = removeAlbum.get(removeTrack);
            }
            continue;                     // reprocess this track as ungrouped
          }

          // Tracks must be GroupItem instances, because the cast below gives each track its group.
          nextAlbum.remove(trackNumber);
          group.add((AudioItem) item);
          ((GroupItem) item).setGroup(group);

          // Only grouped tracks get keys here. Ungrouped items are added without one.
          item.setKey(nextKey++);

          item.copyTags(group);

          if (group.tagsEquals(cachedTags)) {
            group.setTags(cachedTags);
          } else {
            cachedTags = group.getTags();
          }
          item.setTags(cachedTags);

          // Each removal at trackNumber takes the next member as the list shifts left. Example: a,
          // g1, g2, g3, b with trackNumber 1 and groupEnd 4 removes g1, g2 and g3. Inserting the
          // group gives a, G, b, and trackNumber moves on to b.
          int pos = trackNumber+1;
          while (pos < groupEnd) {  // groupEnd is the first track after the group's tracks
            item = nextAlbum.remove(trackNumber);
            group.add((AudioItem) item);
            ((GroupItem) item).setGroup(group);
            item.setKey(nextKey++);
            if (item.tagsEquals(cachedTags)) {
              item.setTags(cachedTags);
            } else {
              if (cachedTags == group.getTags()) group.cloneTags();
              cachedTags = item.getTags();
              item.copyTags(group);
              if (group.tagsEquals(cachedTags)) group.setTags(cachedTags);
            }
            pos++;
          }

          nextAlbum.add(trackNumber,group);
          // The group goes into allItems in place of its tracks; the tracks themselves are not
          // added.
          allItems.add(group);
          trackNumber++;

        } else { // item isn't part of a group

          // An ungrouped item adopts cachedTags when its values are equal, or else its array
          // becomes the new cachedTags.
          if (item.tagsEquals(cachedTags)) {
            item.setTags(cachedTags);
          } else {
            cachedTags = item.getTags();
          }
          allItems.add(item);
          trackNumber++;
        }
      }

      // Moves to the next non-null disc. lastItem ends the walk once the discs run out, and
      // trackNumber is left at 0, which the second walk relies on.
      disc++;   // track processing has reached the end-of-list for nextAlbum
      while (disc <= numDiscs) {
        nextAlbum = dirAlbumSet.getDisc(disc);
        if (nextAlbum != null) break;
        disc++;
      }
      trackNumber = 0;
      lastItem = (disc > numDiscs);
    }

    // Set album artist tags on all items, including the tracks of groups
    nextAlbum = album;
    disc = 0;
    lastItem = false;
    while (!lastItem) {
      // Second walk over the same lists, giving album artist tags to each top-level item and to
      // every track inside each group.
      while (trackNumber < nextAlbum.size()) {
        Item item = nextAlbum.get(trackNumber);
        setAlbumArtistTags(item, albumArtist);
        if (item instanceof Group) {
          Group group = (Group) item;
          for (int i = 0; i < group.size(); i++) {
            setAlbumArtistTags(group.get(i), albumArtist);
          }
        }
        trackNumber++;
      }

      disc++;
      while (disc <= numDiscs) {
        nextAlbum = dirAlbumSet.getDisc(disc);
        if (nextAlbum != null) break;
        disc++;
      }
      trackNumber = 0;
      lastItem = (disc > numDiscs);
    }

    // With no album artist, each disc and the album build an artist value through
    // createArtistValue instead.
    if (albumArtist == null) {

      trackNumber = 1;
      while (trackNumber <= numDiscs) {
        discAlbum = dirAlbumSet.getDisc(trackNumber);
        if (discAlbum != null) {
          discAlbum.createArtistValue();
        }
        trackNumber++;
      }
      album.createArtistValue();
    }
    allAlbums.add(album);

    // Disc keys are assigned after the album is added, with trackNumber reused as the disc index.
    trackNumber = 1;
    while (trackNumber <= numDiscs) {
      discAlbum = dirAlbumSet.getDisc(trackNumber);
      if (discAlbum != null) {
        discAlbum.setKey(nextKey++);
      }
      trackNumber++;
    }

  }

  /**
   * setArtistTags adds the artist value, artist index and index tags
   * to an item. Items sharing the previous item's tag array are skipped.
   */

  private void setArtistTags(Item item) {
    Object[] itemTags = item.getTags();
    // The skip only catches an item whose array is the same object as the previous one. Equal but
    // separate arrays are still processed.
    if (itemTags == prevItemTags) return;

    if (!item.hasTag(ARTISTVALUE_TAG)) {
      item.addTag(ARTISTVALUE_TAG, item.computeArtistValue());
    }
    // With ARTISTINDEX_TAG set to -1, no artist index is created; index tags are still created for
    // every item that is not skipped.
    if (ARTISTINDEX_TAG != -1) {
      if (!item.hasTag(ARTISTINDEX_TAG)) {
        item.createArtistIndex();
      }
    }
    item.createIndexTags();
    prevItemTags = itemTags;
  }

  /** GroupItem is an AudioItem that refers to the group containing it. */

  private class GroupItem extends AudioItem {

    /**
     * Set by constructAlbum when the track is moved into a group, and returned by getGroup.
     */
    private Group group;

    public GroupItem(AudioItem audioItem) {
      super(audioItem);
    }

    @Override
    public Group getGroup() {
      return group;
    }

    public void setGroup(Group group) {
      this.group = group;
    }
  }

  /**
   * Checked wrapper for a runtime failure while building a path. Callers catch it and treat the
   * candidate image as missing.
   */
  public static class CreatePathException extends Exception {
    public CreatePathException(RuntimeException e) { super(e); }
  }

  /**
   * Title and artist strings used as map keys and compared by reference in checkAlbumArtists.
   */
  private interface IdentityString {
    byte[] getBytes();

    int getKey();

    boolean equalsValue(IdentityString other);

    boolean compareEqual(byte[] bytes);

    int compareAlpha(IdentityString other);

    int compareNumeric(IdentityString other);

    int getCollation();
  }

}
