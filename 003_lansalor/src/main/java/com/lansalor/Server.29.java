/*
 * Turns a parsed search query into a tree of filter objects and runs it against reusable search
 * contexts that supply lowercased field values for one candidate at a time. createSearchFilter
 * reads each property/operator/value triple, picks a filter subclass by property and a comparator
 * by operator, and nests the results in OR and AND lists. A caller hands the same context to every
 * candidate: a setter swaps in the next item and clears the cached values, then matches pulls only
 * the fields the filters ask for. Role filters register their tag with the context while the tree
 * is built, so the setters know which role slots to clear.
 */
package com.lansalor;
import java.util.ArrayList;
import java.util.Map;

import org.midaza.Component;
import org.midaza.Context;
import org.midaza.Log;
import org.midaza.PropertyCallback;
import org.midaza.PropertyListener;
import org.solnonix.net.device.ActionError;

/**
 * Holds the search-filter machinery; fileTagMap and log are shared by the inner classes and by the
 * role lookup methods.
 */
public class Server implements Component, PropertyCallback, PropertyListener {

  /**
   * Thrown by createSearchFilter, wrapped in ActionException, when a role property is malformed.
   */
  public static final ActionError ACTION_ERROR_708 = new ActionError("Unsupported or invalid search criteria", 708);

  private Log log;
  private Context context;
  /**
   * Keyed by uppercased role name; getRoleTag reads it to turn a query role into a tag index.
   */
  private Map<String, Integer> fileTagMap;

  /**
   * Unchecked, so it can leave createSearchFilter without a throws clause; the error travels with
   * it for whoever catches it.
   */
  private static class ActionException extends RuntimeException {

    private ActionError error;

    /**
     * The error is left null with this constructor, so getError returns null.
     */
    public ActionException(String description) {
      super(description);
    }

    public ActionException(String description, ActionError error) {
      super(description);
      this.error = error;
    }

    public ActionError getError() {
      return error;
    }
  }

  /**
   * Wraps an audio item under another title; the search context reads artist, album, genre, date
   * and roles through getItem.
   */
  private class AudioItemAlias implements ContainedItem {

    /**
     * Stays -1 until setKey is called; getKey logs an error while it is still negative but returns
     * -1 anyway.
     */
    private int key = -1;
    private String title;
    private AudioItem item;

    public AudioItemAlias(AudioItem item, String title) {
  	  this.item = item;
  	  this.title = title;
  	}

  	public String getTitle() {
      return title;
  	}

    public int getKey() {
      if (key < 0) {
        log.error("LansaLor internal error: key not found for aliased audio item " + title);
      }
      return key;
    }

    public void setKey(int key) {
      this.key = key;
    }
 
  	public String getDisplayTitle() {
      return title;
  	}

  	/**
  	 * The child id joins the parent id and the given id with a fixed separator, so it stays unique
  	 * under that parent.
  	 */
  	public Contained createContainerItem(String parentId, String id) {
  	  return new TrackItem(item, parentId + "$*c" + id, parentId);
  	}

  	/**
  	 * Aliases carry no album art of their own.
  	 */
  	public PictureInfo getAlbumArtInfo() {
  	  return null;
  	}

    public AudioItem getItem() {
  	  return item;      
  	}
   }

  /**
   * Groups items under one artist value; ordering and key both come from that value.
   */
  private class ArtistItems implements Comparable<ArtistItems> {

    private IdentityString artistValue;
    private ItemList items = new ItemList();

    public ArtistItems(IdentityString artistValue) { 
      this.artistValue = artistValue;
    }

    /**
     * The shared numericSort flag picks numeric or alphabetic order, so all comparisons in one
     * sort must run under the same flag value.
     */
    public int compareTo(ArtistItems target) {
      if (target == null) throw new NullPointerException("can't compare null");
      if (numericSort) {
        return artistValue.compareNumeric(target.artistValue);
      }
      else {
        return artistValue.compareAlpha(target.artistValue);
      }
    }

    /**
     * An overload taking ArtistItems, comparing only the artist values.
     */
    public boolean equals(ArtistItems target) {
      return artistValue.equals(target.artistValue);
    }

    public IdentityString getArtistValue() {
      return artistValue;
    }

    public ItemList getItems() {
      return items;
    }

    public int getKey() {
      return artistValue.getKey();
    }
  }

  /**
   * Subclasses override only the getters they can answer; the base getters return null, which
   * every comparator except NotExists treats as no match.
   */
  private abstract class SearchContext {

    protected String searchTitle;
    protected String searchArtist;
    protected String searchAlbum;
    protected String searchGenre;
    protected String searchDate;
    /**
     * Lists the role slots in use, so the setters clear only those slots of searchRoles instead of
     * the whole array.
     */
    protected ArrayList<Integer> roleTags = new ArrayList<Integer>();
    /**
     * Indexed directly by tag, so every tag passed in must lie in 0..numItemTags-1.
     */
    protected String[] searchRoles = new String[numItemTags];

    public String getSearchTitle() { return null; }
    public String getSearchArtist() { return null; }
    public String getSearchAlbum() { return null; }
    public String getSearchGenre() { return null; }
    public String getSearchDate() { return null; }
    public String getSearchRole(int tag) { return null; }

    /**
     * A linear scan keeps each tag listed once, even when the same role appears several times in a
     * query.
     */
    public void addRoleTag(int tag) {
      for (int i = 0; i < roleTags.size(); i++) {
        if (roleTags.get(i) == tag) return;
      }
      roleTags.add(tag);
    }
  }

  private interface ContainedItem {
    String getTitle();
    int getKey();
    void setKey(int key);
    String getDisplayTitle();
    Contained createContainerItem(String parentId, String id);
    PictureInfo getAlbumArtInfo();
  }

  /**
   * Answers every field from an Item, computing each on first request and caching it until setItem
   * is called again.
   */
  private class ItemSearchContext extends SearchContext {

    private Item item;

    /**
     * Must be called before matching each new item; without the reset, cached values from the
     * previous item would be compared.
     */
    public void setItem(Item item) {
      this.item = item;
      if (searchTitle != null) searchTitle = null;
      if (searchArtist != null) searchArtist = null;
      if (searchAlbum != null) searchAlbum = null;
      if (searchGenre != null) searchGenre = null;
      if (searchDate != null) searchDate = null;
      for (int i = 0; i < roleTags.size(); i++) {
        int tag = roleTags.get(i);
        if (searchRoles[tag] != null) searchRoles[tag] = null;
      }
    }

    public String getSearchTitle() {
      if (searchTitle == null) {
        // Assumes a non-null display title; unlike the other fields, the title is lowercased
        // without a null check.
        searchTitle = item.getDisplayTitle().toLowerCase();
      }
      return searchTitle;
    }

    public String getSearchArtist() {
      if (searchArtist == null) {
        // A null result is not cached, so an absent field is fetched again on each call for the
        // same item.
        String value = item.getArtistSearchValue();
        if (value != null) searchArtist = value.toLowerCase();
      }
      return searchArtist;
    }

    public String getSearchAlbum() {
      if (searchAlbum == null) {
        String value = item.getAlbumSearchValue();
        if (value != null) searchAlbum = value.toLowerCase();
      }
      return searchAlbum;
    }

    public String getSearchGenre() {
      if (searchGenre == null) {
        String value = getGenreSearchValue(item);
        if (value != null) searchGenre = value.toLowerCase();
      }
      return searchGenre;
    }

    public String getSearchDate() {
      if (searchDate == null) {
        String value = item.getDate();
        if (value != null) searchDate = value.toLowerCase();
      }
      return searchDate;
    }

    public String getSearchRole(int tag) {
      if (searchRoles[tag] == null) {
        String value = getArtistRoleSearchValue(tag, item);
        if (value != null) searchRoles[tag] = value.toLowerCase();
      }
      return searchRoles[tag];
    }
  }

  /**
   * Non-title fields come only from an AudioItemAlias; any other ContainedItem answers null for
   * them and so fails every comparison but NotExists.
   */
  private class ContainedItemSearchContext extends SearchContext {

    private ContainedItem containedItem;

    public void setContainedItem(ContainedItem containedItem) {
      this.containedItem = containedItem;
      if (searchTitle != null) searchTitle = null;
      if (searchArtist != null) searchArtist = null;
      if (searchAlbum != null) searchAlbum = null;
      if (searchGenre != null) searchGenre = null;
      if (searchDate != null) searchDate = null;
      for (int i = 0; i < roleTags.size(); i++) {
        int tag = roleTags.get(i);
        if (searchRoles[tag] != null) searchRoles[tag] = null;
      }
    }

    public String getSearchTitle() {
      if (searchTitle == null) {
        searchTitle = containedItem.getDisplayTitle().toLowerCase();
      }
      return searchTitle;
    }

    public String getSearchArtist() {
      if (searchArtist == null) {
        if (containedItem instanceof AudioItemAlias) {
          String value = ((AudioItemAlias)containedItem).getItem().getArtistSearchValue();
          if (value != null) searchArtist = value.toLowerCase();
        }
      }
      return searchArtist;
    }

    public String getSearchAlbum() {
      if (searchAlbum == null) {
        if (containedItem instanceof AudioItemAlias) {
          String value = ((AudioItemAlias)containedItem).getItem().getAlbumSearchValue();
          if (value != null) searchAlbum = value.toLowerCase();
        }
      }
      return searchAlbum;
    }

    public String getSearchGenre() {
      if (searchGenre == null) {
        if (containedItem instanceof AudioItemAlias) {
          AudioItem item = ((AudioItemAlias)containedItem).getItem();
          String value = getGenreSearchValue(item);
          if (value != null) searchGenre = value.toLowerCase();
        }
      }
      return searchGenre;
    }

    public String getSearchDate() {
      if (searchDate == null) {
        if (containedItem instanceof AudioItemAlias) {
          String value = ((AudioItemAlias)containedItem).getItem().getDate();
          if (value != null) searchDate = value.toLowerCase();
        }
      }
      return searchDate;
    }

    public String getSearchRole(int tag) {
      if (searchRoles[tag] == null) {
        if (containedItem instanceof AudioItemAlias) {
          AudioItem item = ((AudioItemAlias)containedItem).getItem();
          String value = getArtistRoleSearchValue(tag, item);
          if (value != null) searchRoles[tag] = value.toLowerCase();
        }
      }
      return searchRoles[tag];
    }
  }

  /**
   * Only the title is answered, taken from the artist value, so only title filters can match an
   * artist group.
   */
  private class ArtistItemsSearchContext extends SearchContext {

    private ArtistItems artistItems;


    public void setArtistItems(ArtistItems artistItems) {
      this.artistItems = artistItems;
      // Only the title is cleared here, because this context never fills any other field.
      if (searchTitle != null) searchTitle = null;
    }

    public String getSearchTitle() {
      if (searchTitle == null) {
        searchTitle = artistItems.getArtistValue().toString().toLowerCase();
      }
      return searchTitle;
    }
  }

  /**
   * Receives an already-lowercased value or null; the query value is lowercased in
   * createSearchFilter, so every comparison ignores case.
   */
  private abstract class SearchComparator {
    public abstract boolean matches(String value);
  }
 
  private class SearchComparatorExists extends SearchComparator {   
    public boolean matches(String value) {
      return value != null;
    }
  }
 
  private class SearchComparatorNotExists extends SearchComparator {
    public boolean matches(String value) {
      return value == null;
    }
  }

  /**
   * With both sides lowercased, "BEAT" in a query matches a title "the beatles".
   */
  private class SearchComparatorContains extends SearchComparator {

    private String compValue;

    public SearchComparatorContains(String compValue) {
      this.compValue = compValue;
    }

    public boolean matches(String value) {
      return value != null && value.contains(compValue);
    }
  }

  /**
   * A missing value does not satisfy doesNotContain; null returns false, as in the other value
   * comparators.
   */
  private class SearchComparatorNotContains extends SearchComparator {

    private String compValue;

    public SearchComparatorNotContains(String compValue) {
      this.compValue = compValue;
    }

    public boolean matches(String value) {
      return value != null && !value.contains(compValue);
    }
  }

  /**
   * Compares as numbers when both sides parse as long, so "007" equals "7"; otherwise it falls
   * back to exact string equality.
   */
  private class SearchComparatorEqual extends SearchComparator {

    private String compValue;
    private long numCompValue;
    private boolean isNumCompValue;

    public SearchComparatorEqual(String compValue) {
      this.compValue = compValue;
      try {
        // The flag stays false if parsing fails, and the comparator then only compares strings.
        numCompValue = Long.parseLong(compValue);
        isNumCompValue = true;
      }
      catch (NumberFormatException e) { }
    }

    public boolean matches(String value) {
      if (value != null) {
        if (isNumCompValue) {
          try {
            long num = Long.parseLong(value);
            return num == numCompValue;
          }
          catch (NumberFormatException e) { }
        }
        return value.equals(compValue);
      }
      return false;
    }
  }

  /**
   * As with Equal, a null value returns false, so items lacking the field don't match != either.
   */
  private class SearchComparatorNotEqual extends SearchComparator {

    private String compValue;
    private long numCompValue;
    private boolean isNumCompValue;

    public SearchComparatorNotEqual(String compValue) {
      this.compValue = compValue;
      try {
        numCompValue = Long.parseLong(compValue);
        isNumCompValue = true;
      }
      catch (NumberFormatException e) { }
    }

    public boolean matches(String value) {
      if (value != null) {
        if (isNumCompValue) {
          try {
            long num = Long.parseLong(value);
            return num != numCompValue;
          }
          catch (NumberFormatException e) { }
        }
        return !value.equals(compValue);
      }
      return false;
    }
  }

  /**
   * For compValue "2000" and value "1999-05", the value doesn't parse, so the string compare runs:
   * "1999-05" sorts before "2000" and the match is true.
   */
  private class SearchComparatorLess extends SearchComparator {

    private String compValue;
    private long numCompValue;
    private boolean isNumCompValue;

    public SearchComparatorLess(String compValue) {
      this.compValue = compValue;
      try {
        numCompValue = Long.parseLong(compValue);
        isNumCompValue = true;
      }
      catch (NumberFormatException e) { }
    }

    public boolean matches(String value) {
      if (value != null) {
        if (isNumCompValue) {
          try {
            long num = Long.parseLong(value);
            return num < numCompValue;
          }
          catch (NumberFormatException e) { }
        }
        // A lexicographic fallback: "10" sorts before "9" as strings, so mixed numeric and
        // non-numeric values can order differently than numbers.
        return value.compareTo(compValue) < 0;
      }
      return false;
    }
  }

  private class SearchComparatorLessEqual extends SearchComparator {

    private String compValue;
    private long numCompValue;
    private boolean isNumCompValue;

    public SearchComparatorLessEqual(String compValue) {
      this.compValue = compValue;
      try {
        numCompValue = Long.parseLong(compValue);
        isNumCompValue = true;
      }
      catch (NumberFormatException e) { }
    }

    public boolean matches(String value) {
      if (value != null) {
        if (isNumCompValue) {
          try {
            long num = Long.parseLong(value);
            return num <= numCompValue;
          }
          catch (NumberFormatException e) { }
        }
        return value.compareTo(compValue) <= 0;
      }
      return false;
    }
  }

  private class SearchComparatorGreater extends SearchComparator {

    private String compValue;
    private long numCompValue;
    private boolean isNumCompValue;

    public SearchComparatorGreater(String compValue) {
      this.compValue = compValue;
      try {
        numCompValue = Long.parseLong(compValue);
        isNumCompValue = true;
      }
      catch (NumberFormatException e) { }
    }

    public boolean matches(String value) {
      if (value != null) {
        if (isNumCompValue) {
          try {
            long num = Long.parseLong(value);
            return num > numCompValue;
          }
          catch (NumberFormatException e) { }
        }
        return value.compareTo(compValue) > 0;
      }
      return false;
    }
  }

  private class SearchComparatorGreaterEqual extends SearchComparator {

    private String compValue;
    private long numCompValue;
    private boolean isNumCompValue;

    public SearchComparatorGreaterEqual(String compValue) {
      this.compValue = compValue;
      try {
        numCompValue = Long.parseLong(compValue);
        isNumCompValue = true;
      }
      catch (NumberFormatException e) { }
    }

    public boolean matches(String value) {
      if (value != null) {
        if (isNumCompValue) {
          try {
            long num = Long.parseLong(value);
            return num >= numCompValue;
          }
          catch (NumberFormatException e) { }
        }
        return value.compareTo(compValue) >= 0;
      }
      return false;
    }
  }




  /**
   * The tree is built by createSearchFilter; leaves compare one field and inner nodes combine
   * their children.
   */
  private abstract class SearchFilter {
    public abstract boolean matches(SearchContext context);
  }

  private abstract class SearchFilterComparison extends SearchFilter {

    protected SearchComparator comparator;

    /**
     * The operator strings are the query's own spellings; an unknown operator only logs an error
     * and assigns no comparator.
     */
    public void setComparator(String op, String value) {
      if ("contains".equals(op)) comparator = new SearchComparatorContains(value);
      else if ("=".equals(op)) comparator = new SearchComparatorEqual(value);
      else if ("!=".equals(op)) comparator = new SearchComparatorNotEqual(value);
      else if ("exists".equals(op)) {
        // The value arrives lowercased, so "TRUE" also selects Exists; any other value selects
        // NotExists.
        if ("true".equals(value)) comparator = new SearchComparatorExists();
        else comparator = new SearchComparatorNotExists();
      }
      else if ("<".equals(op)) comparator = new SearchComparatorLess(value);
      else if ("<=".equals(op)) comparator = new SearchComparatorLessEqual(value);
      else if (">".equals(op)) comparator = new SearchComparatorGreater(value);
      else if (">=".equals(op)) comparator = new SearchComparatorGreaterEqual(value);
      else if ("doesNotContain".equals(op)) comparator = new SearchComparatorNotContains(value);
      else {
        log.error("LansaLor internal error: incorrect search comparison type '" + op + "'");
      }
    }
  }

  private class SearchFilterTitle extends SearchFilterComparison {
    public boolean matches(SearchContext context) {
      return comparator.matches(context.getSearchTitle());
    }
  }

  private class SearchFilterArtist extends SearchFilterComparison {
    public boolean matches(SearchContext context) {
      return comparator.matches(context.getSearchArtist());
    }
  }

  private class SearchFilterAlbum extends SearchFilterComparison {
    public boolean matches(SearchContext context) {
      return comparator.matches(context.getSearchAlbum());
    }
  }

  private class SearchFilterGenre extends SearchFilterComparison {
    public boolean matches(SearchContext context) {
      return comparator.matches(context.getSearchGenre());
    }
  }

  private class SearchFilterDate extends SearchFilterComparison {
    public boolean matches(SearchContext context) {
      return comparator.matches(context.getSearchDate());
    }
  }

  /**
   * Reads the cached role slot for its tag, which createSearchFilter registers with the context
   * when it builds this filter.
   */
  private class SearchFilterRole extends SearchFilterComparison {
    private int tag;
    public SearchFilterRole(int tag) {
      this.tag = tag;
    }
    public boolean matches(SearchContext context) {
      return comparator.matches(context.getSearchRole(tag));
    }
  }

  /**
   * A filter that matches nothing, used where a role name maps to no artist role tag.
   */
  private class SearchFilterFalse extends SearchFilterComparison {
    /**
     * A no-op, because createSearchFilter calls setComparator on the single shared instance too.
     */
    public void setComparator(String op, String value) { }
    public boolean matches(SearchContext context) {
      return false;
    }
  }

  /**
   * A single shared instance, so createSearchFilter can test for it by reference.
   */
  private final SearchFilterComparison MATCHFILTER_NONE = new SearchFilterFalse();

  private abstract class SearchFilterList extends SearchFilter {

    protected ArrayList<SearchFilter> filters = new ArrayList<SearchFilter>();

    public void add(SearchFilter filter) {
      filters.add(filter);
    }
  }

  /**
   * Stops at the first failing child; an empty list matches everything.
   */
  private class SearchFilterAndList extends SearchFilterList {

    public boolean matches(SearchContext context) {
      for (int i = 0; i < filters.size(); i++) {
        if (!filters.get(i).matches(context)) {
          return false;
        }
      }
      return true;
    }
  }

  /**
   * Stops at the first matching child; an empty list matches nothing.
   */
  private class SearchFilterOrList extends SearchFilterList {

    public boolean matches(SearchContext context) {
      for (int i = 0; i < filters.size(); i++) {
        if(filters.get(i).matches(context)) {
          return true;
        }
      }
      return false;
    }
  }

  // Each inner list is combined with OR, the resulting groups with AND
  private SearchFilter createSearchFilter(ArrayList<ArrayList<String[]>> searchFilters, SearchContext context) {
    // Returns null when no group yields a supported property, so callers get no filter at all
    // rather than one that matches everything. For [[title contains x, artist = y], [date >=
    // 2000]] the result is AND(OR(title, artist), date).
    SearchFilter parentFilter = null;
    for (int i = 0; i < searchFilters.size(); i++) {
      SearchFilter andFilter = null;
      ArrayList<String[]> andGroup = searchFilters.get(i);
      for (int j = 0; j < andGroup.size(); j++) {
        String[] searchItems = andGroup.get(j);
        SearchFilterComparison comparisonFilter;
        // Each entry holds property, operator and value at indexes 0, 1 and 2.
        String property = searchItems[0];
        if ("dc:title".equals(property)) {
          comparisonFilter = new SearchFilterTitle();
        }
        else if ("upnp:artist".equals(property) || "dc:creator".equals(property)) {
          comparisonFilter = new SearchFilterArtist();
        }
        else if ("upnp:album".equals(property)) {
          comparisonFilter = new SearchFilterAlbum();
        }
        else if ("upnp:genre".equals(property)) {
          comparisonFilter = new SearchFilterGenre();
        }
        else if ("dc:date".equals(property)) {
          comparisonFilter = new SearchFilterDate();
        }
        else if (property.startsWith("upnp:artist[@role=")){
          // A null role means the property is malformed, which fails the whole request; a
          // well-formed but unknown role only matches nothing.
          String role = getArtistRole(property);
          if (role != null) {
            int tag = getRoleTag(role);
            if (tag >= 0) {
              comparisonFilter = new SearchFilterRole(tag);
              // Registers the tag so the context clears this role slot when moved to the next
              // candidate.
              context.addRoleTag(tag);
            }
            else {
              comparisonFilter = MATCHFILTER_NONE;
            }
          }
          else {
            // The query is rejected with the attached error rather than ignored.
            throw new ActionException("LansaLor: unexpected search query property '" + property + "'", ACTION_ERROR_708);
          }
        }
        else {
          // Unsupported properties are dropped, so a group made only of them adds no condition.
          log.info("unsupported search query property '" + property + "'");
          continue;
        }
        // Lowercasing here pairs with the contexts lowercasing their values, making every
        // comparison case-insensitive.
        comparisonFilter.setComparator(searchItems[1], searchItems[2].toLowerCase());
        if (andFilter == null) {
          andFilter = comparisonFilter;
        }
        else if (comparisonFilter != MATCHFILTER_NONE) { // NONE on a side of OR is useless
          if (andFilter instanceof SearchFilterList) {
            ((SearchFilterList)andFilter).add(comparisonFilter);
          }
          else if (andFilter == MATCHFILTER_NONE) { // replace
            andFilter = comparisonFilter;
          }
          else {
            // A second real filter in a group starts an OR list; later ones are added to it
            // through the SearchFilterList branch.
            SearchFilterList orFilter = new SearchFilterOrList();
            orFilter.add(andFilter);
            orFilter.add(comparisonFilter);
            andFilter = orFilter;
          }
        }
      }
      if (andFilter == MATCHFILTER_NONE) { // NONE on a side of AND makes the whole filter NONE
        return MATCHFILTER_NONE;
      }
      // Groups that produced no filter are skipped and do not narrow the result.
      if (andFilter != null) {
        if (parentFilter == null) {
          parentFilter = andFilter;
        }
        else if (parentFilter instanceof SearchFilterAndList) {
          ((SearchFilterList)parentFilter).add(andFilter);
        }
        else {
          // Despite its name this variable holds an AND list, which the branch above then extends
          // for each later group.
          SearchFilterList orFilter = new SearchFilterAndList();
          orFilter.add(parentFilter);
          orFilter.add(andFilter);
          parentFilter = orFilter;
        }
      }
    }
    return parentFilter;
  }

  // Returns the role if property has the form upnp:artist[@role=role], with the role
  // optionally quoted and alphanumeric, otherwise null.
  private String getArtistRole(String property) {
    if (property.startsWith("upnp:artist[@role=")) {
      // Index 18 is the length of the "upnp:artist[@role=" prefix, so the search starts right
      // after it.
      int end = property.indexOf(']', 18);
      // The first ']' must be the last character; for "upnp:artist[@role='Composer']" the role
      // text is "'Composer'".
      if (end == property.length() - 1) {
        String role = property.substring(18, end);
        int last = role.length() - 1;
        // Quotes are stripped only when both ends carry the same kind and there are at least two
        // characters, so "'Composer'" becomes "Composer" and "''" becomes empty.
        if (last > 0
            && (role.charAt(0) == '\'' && role.charAt(last) == '\'' || role.charAt(0) == '"' && role.charAt(last) == '"')) {
          role = role.substring(1, last);
        }
        // An empty role, such as from "upnp:artist[@role=]", returns null and makes the caller
        // reject the query.
        if (!"".equals(role)) {
          for (int i = 0; i < role.length(); i++) {
            char c = role.charAt(i);
            // Any character outside ASCII letters and digits rejects the role.
            if ((c < '0' || c > '9') && (c < 'a' || c > 'z') && (c < 'A' || c > 'Z')) {
              return null;
            }
          }
          return role;
        }
      }
    }
    return null;
  }

  // Returns the tag for an artist role name, or -1 if it isn't an artist role tag
  private int getRoleTag(String role) {
    // Lookups use uppercase names, so "composer" and "Composer" find the same tag.
    String tagName = role.toUpperCase();
    if (fileTagMap.containsKey(tagName)) {
      int tag = fileTagMap.get(tagName);
      // A name that is in the map but not an artist role returns -1, and the caller turns it into
      // a filter that matches nothing.
      if (isArtistRole(tag)) {
        return tag;
      }
    }
    return -1;
  }
}
