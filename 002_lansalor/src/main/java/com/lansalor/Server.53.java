package com.lansalor;
import java.util.ArrayList;

import org.midaza.Component;
import org.midaza.Context;
import org.midaza.Log;
import org.midaza.PropertyCallback;
import org.midaza.PropertyListener;

public class Server implements Component, PropertyCallback, PropertyListener {
	private Log log;
    private Context context;

    private interface IdentityString {
        public byte[] getBytes();
        public int getKey();
        public boolean equalsValue(IdentityString target);
        public boolean compareEqual(byte[] target);
        public int compareNumeric(IdentityString target);
        public int getCollation();
        public IdentityString getIndexValue();
        public IdentityString getDisplayValue();
        public IdentityString getSortValue();
        public IdentityString getValueCustom(int collation);
    }

    private interface ContainedItem {
        public String getTitle();

        public int getKey();
        public void setKey(int key);
        public String getKeyString();

        public String getDisplayTitle();

        public Contained createContainerItem(String guid, String parentGUID);

        public PictureInfo getAlbumArtInfo();

        public String getSearchResource();
    }

    /**
     * Number of tag slots. It sizes each context's role cache when the context is created, so it
     * must be set before any search context exists, and every role tag must be below it.
     */
    private int numFileTags;

    /**
     * Base for value tests. Both overloads answer false, so a subclass that overrides only the
     * String form never matches an int field, and the reverse.
     */
    private abstract class SearchComparator {
        public boolean matches(String target) {
            return false;
        }

        public boolean matches(int target) {
            return false;
        }
    }

    /**
     * A missing value is null for strings and 0 for ints. Every SearchContext getter uses the same
     * convention for absent data.
     */
    private class SearchComparatorExists extends SearchComparator {
        @Override
        public boolean matches(String target) {
            return (target != null);
        }

        @Override
        public boolean matches(int target) {
            return (target != 0);
        }
    }

    private class SearchComparatorNotExists extends SearchComparator {
        @Override
        public boolean matches(String target) {
            return (target == null);
        }

        @Override
        public boolean matches(int target) {
            return (target == 0);
        }
    }

    private class SearchComparatorContains extends SearchComparator {
        private String compValue;

        public SearchComparatorContains(String compValue) {
            this.compValue = compValue;
        }

        @Override
        public boolean matches(String target) {
            if(target != null) {
                return target.contains(this.compValue);
            }
            return false;
        }
    }

    /**
     * A null field does not match, so an object lacking the field is excluded rather than counted
     * as not containing the value.
     */
    private class SearchComparatorNotContains extends SearchComparator {
        private String compValue;

        public SearchComparatorNotContains(String compValue) {
            this.compValue = compValue;
        }

        @Override
        public boolean matches(String target) {
            if(target != null) {
                return !target.contains(this.compValue);
            }
            return false;
        }
    }

    /**
     * If the comparison value parses as a long, a target that also parses is compared as a number,
     * so "07" equals "7". A target that does not parse falls through to exact string equality.
     */
    private class SearchComparatorEqual extends SearchComparator {
        private String compValue;
        private long numCompValue;
        private boolean isNumCompValue;

        public SearchComparatorEqual(String compValue) {
            this.compValue = compValue;
            try {
                this.numCompValue = Long.parseLong(compValue);
                this.isNumCompValue = true;
            } catch(NumberFormatException e) {
            }

        }

        @Override
        public boolean matches(String target) {
            if(target != null) {
                if(this.isNumCompValue) {
                    try {
                        return (Long.parseLong(target) == this.numCompValue);
                    } catch(NumberFormatException e) {
                    }
                }
                return target.equals(this.compValue);
            }
            return false;
        }
    }

    /**
     * Same numeric-then-string rule as SearchComparatorEqual. A null field never counts as
     * unequal.
     */
    private class SearchComparatorNotEqual extends SearchComparator {
        private String compValue;
        private long numCompValue;
        private boolean isNumCompValue;

        public SearchComparatorNotEqual(String compValue) {
            this.compValue = compValue;
            try {
                this.numCompValue = Long.parseLong(compValue);
                this.isNumCompValue = true;
            } catch(NumberFormatException e) {
            }
        }

        @Override
        public boolean matches(String target) {
            if(target != null) {
                if(this.isNumCompValue) {
                    try {
                        return (Long.parseLong(target) != this.numCompValue);
                    } catch(NumberFormatException e) {
                    }
                }
                return !target.equals(this.compValue);
            }
            return false;
        }
    }

    /**
     * Compares numerically when both sides parse as longs, otherwise by String.compareTo. The two
     * orders differ: 9 is less than 10 as numbers, but "10" sorts before "9" as strings.
     */
    private class SearchComparatorLess extends SearchComparator {
        private String compValue;
        private long numCompValue;
        private boolean isNumCompValue;

        public SearchComparatorLess(String compValue) {
            this.compValue = compValue;
            try {
                this.numCompValue = Long.parseLong(compValue);
                this.isNumCompValue = true;
            } catch(NumberFormatException e) {
            }
        }

        @Override
        public boolean matches(String target) {
            if(target != null) {
                if(this.isNumCompValue) {
                    try {
                        return (Long.parseLong(target) < this.numCompValue);
                    } catch(NumberFormatException e) {
                    }
                }
                return (target.compareTo(this.compValue) < 0);
            }
            return false;
        }
    }

    /**
     * Same numeric-then-string rule as SearchComparatorLess, testing less than or equal.
     */
    private class SearchComparatorLessEqual extends SearchComparator {
        private String compValue;
        private long numCompValue;
        private boolean isNumCompValue;

        public SearchComparatorLessEqual(String compValue) {
            this.compValue = compValue;
            try {
                this.numCompValue = Long.parseLong(compValue);
                this.isNumCompValue = true;
            } catch(NumberFormatException e) {
            }
        }

        @Override
        public boolean matches(String target) {
            if(target != null) {
                if(this.isNumCompValue) {
                    try {
                        return (Long.parseLong(target) <= this.numCompValue);
                    } catch(NumberFormatException e) {
                    }
                }
                return (target.compareTo(this.compValue) <= 0);
            }
            return false;
        }
    }

    /**
     * Same numeric-then-string rule as SearchComparatorLess, testing greater than.
     */
    private class SearchComparatorGreater extends SearchComparator {
        private String compValue;
        private long numCompValue;
        private boolean isNumCompValue;

        public SearchComparatorGreater(String compValue) {
            this.compValue = compValue;
            try {
                this.numCompValue = Long.parseLong(compValue);
                this.isNumCompValue = true;
            } catch(NumberFormatException e) {
            }
        }

        @Override
        public boolean matches(String target) {
            if(target != null) {
                if(this.isNumCompValue) {
                    try {
                        return (Long.parseLong(target) > this.numCompValue);
                    } catch(NumberFormatException e) {
                    }
                }
                return (target.compareTo(this.compValue) > 0);
            }
            return false;
        }
    }

    /**
     * Same numeric-then-string rule as SearchComparatorLess, testing greater than or equal.
     */
    private class SearchComparatorGreaterEqual extends SearchComparator {
        private String compValue;
        private long numCompValue;
        private boolean isNumCompValue;

        public SearchComparatorGreaterEqual(String compValue) {
            this.compValue = compValue;
            try {
                this.numCompValue = Long.parseLong(compValue);
                this.isNumCompValue = true;
            } catch(NumberFormatException e) {
            }
        }

        @Override
        public boolean matches(String target) {
            if(target != null) {
                if(this.isNumCompValue) {
                    try {
                        return (Long.parseLong(target) >= this.numCompValue);
                    } catch(NumberFormatException e) {
                    }
                }
                return (target.compareTo(this.compValue) >= 0);
            }
            return false;
        }
    }

    /**
     * Example: with comparison value "abc", the targets "a", "ab" and "abc" match but "abd" does
     * not.
     */
    private class SearchComparatorExtends extends SearchComparator {
        private String compValue;

        public SearchComparatorExtends(String compValue) {
            this.compValue = compValue;
        }

        // matches when the target is a prefix of the comparison value
        @Override
        public boolean matches(String target) {
            if(target != null) {
                return (this.compValue.startsWith(target));
            }
            return false;
        }
    }

    /**
     * Location 0 means none, so it never matches, even when the comparison location is itself 0.
     */
    private class SearchComparatorCacheLocation extends SearchComparator {
        private int compCacheLocation;

        public SearchComparatorCacheLocation(int compCacheLocation) {
            this.compCacheLocation = compCacheLocation;
        }

        @Override
        public boolean matches(int target) {
            return(target != 0 && target == this.compCacheLocation);
        }
    }

    private abstract class SearchFilter {
        public abstract boolean matches(SearchContext context);
    }

    private abstract class SearchFilterComparison extends SearchFilter {
        protected SearchComparator comparator;

        /**
         * Lowercasing the comparison value pairs with the lowercased fields the contexts return,
         * so matching is case-insensitive. For "exists" the value is checked against "true"
         * exactly as given, so any other value, including "TRUE", selects not-exists.
         */
        public void setComparator(String operation, String compValue) {
            // compValue must be non-null for every operation except "exists", because it is
            // lowercased.
            if("contains".equals(operation)) {
                comparator = new SearchComparatorContains(compValue.toLowerCase());
            } else if("=".equals(operation)) {
                comparator = new SearchComparatorEqual(compValue.toLowerCase());
            } else if("!=".equals(operation)) {
                comparator = new SearchComparatorNotEqual(compValue.toLowerCase());
            } else if("exists".equals(operation)) {
                if("true".equals(compValue)) {
                    comparator = new SearchComparatorExists();
                } else {
                    comparator = new SearchComparatorNotExists();
                }
            } else if("<".equals(operation)) {
                comparator = new SearchComparatorLess(compValue.toLowerCase());
            } else if("<=".equals(operation)) {
                comparator = new SearchComparatorLessEqual(compValue.toLowerCase());
            } else if(">".equals(operation)) {
                comparator = new SearchComparatorGreater(compValue.toLowerCase());
            } else if(">=".equals(operation)) {
                comparator = new SearchComparatorGreaterEqual(compValue.toLowerCase());
            } else if("doesNotContain".equals(operation)) {
                comparator = new SearchComparatorNotContains(compValue.toLowerCase());
            } else if("extends".equals(operation)) {
                comparator = new SearchComparatorExtends(compValue.toLowerCase());
            } else {
                log.error("LansaLor internal error: incorrect search comparison type '" + operation + "'");
            }
        }
    }

    /**
     * Child filters are evaluated in insertion order, which matters only for the cost of the
     * short-circuit.
     */
    private abstract class SearchFilterList extends SearchFilter {
        protected ArrayList<SearchFilter> filters;

        public SearchFilterList() {
            this.filters = new ArrayList<SearchFilter>();
        }

        public void add(SearchFilter filter) {
            this.filters.add(filter);
        }
    }

    /**
     * Stops at the first failing filter. An empty list matches everything.
     */
    private class SearchFilterAndList extends SearchFilterList {
        @Override
        public boolean matches(SearchContext context) {
            for(int i = 0; i < this.filters.size(); i++) {
                SearchFilter filter = this.filters.get(i);
                if(!filter.matches(context)) {
                    return false;
                }
            }
            return true;
        }
    }

    /**
     * Stops at the first matching filter. An empty list matches nothing.
     */
    private class SearchFilterOrList extends SearchFilterList {
        @Override
        public boolean matches(SearchContext context) {
            for(int i = 0; i < this.filters.size(); i++) {
                SearchFilter filter = this.filters.get(i);
                if(filter.matches(context)) {
                    return true;
                }
            }
            return false;
        }
    }

    private class SearchFilterTitle extends SearchFilterComparison {
        @Override
        public boolean matches(SearchContext context) {
            return this.comparator.matches(context.getSearchTitle());
        }
    }

    private class SearchFilterArtist extends SearchFilterComparison {
        @Override
        public boolean matches(SearchContext context) {
            return this.comparator.matches(context.getSearchArtist());
        }
    }

    private class SearchFilterAlbum extends SearchFilterComparison {
        @Override
        public boolean matches(SearchContext context) {
            return this.comparator.matches(context.getSearchAlbum());
        }
    }

    private class SearchFilterGenre extends SearchFilterComparison {
        @Override
        public boolean matches(SearchContext context) {
            return this.comparator.matches(context.getSearchGenre());
        }
    }

    private class SearchFilterDate extends SearchFilterComparison {
        @Override
        public boolean matches(SearchContext context) {
            return this.comparator.matches(context.getSearchDate());
        }
    }

    private class SearchFilterResource extends SearchFilterComparison {
        @Override
        public boolean matches(SearchContext context) {
            return this.comparator.matches(context.getSearchResource());
        }
    }

    private class SearchFilterStreamID extends SearchFilterComparison {
        @Override
        public boolean matches(SearchContext context) {
            return this.comparator.matches(context.getSearchStreamID());
        }
    }

    /**
     * Only "=" gets an int comparator here. Of the comparators from the superclass, only exists
     * and not-exists override the int form of matches. Any other operation therefore never matches
     * on cache location.
     */
    private class SearchFilterCacheLocation extends SearchFilterComparison {
        @Override
        public void setComparator(String operation, String compValue) {
            if("=".equals(operation)) {
                // compValue goes to getURICacheLocation as given, without the lowercasing the
                // superclass applies.
                int compCacheLocation = getURICacheLocation(compValue);
                comparator = new SearchComparatorCacheLocation(compCacheLocation);
            } else {
                // pass the rest on to the super class
                super.setComparator(operation, compValue);
            }
        }

        @Override
        public boolean matches(SearchContext context) {
            return this.comparator.matches(context.getSearchCacheLocation());
        }
    }

    /**
     * tag indexes the contexts' searchRoles arrays, so it must be below numFileTags and registered
     * with addRoleTag.
     */
    private class SearchFilterRole extends SearchFilterComparison {
        private int tag;

        public SearchFilterRole(int tag) {
            this.tag = tag;
        }

        @Override
        public boolean matches(SearchContext context) {
            return this.comparator.matches(context.getSearchRole(this.tag));
        }
    }

    /**
     * Rejects every candidate whatever operation or value is given. setComparator ignores both, so
     * the comparator is never set or read.
     */
    private class SearchFilterFalse extends SearchFilterComparison {
        @Override
        public void setComparator(String operation, String compValue) {
        }

        @Override
        public boolean matches(SearchContext context) {
            return false;
        }
    }


    /**
     * Base getters answer null or 0, meaning absent, for fields a kind of object does not have. On
     * such fields Exists fails, NotExists passes, and every other comparison fails.
     */
    private abstract class SearchContext {
        private boolean titleSearch;

        protected ArrayList<Integer> roleTags = new ArrayList<Integer>();

        public String getSearchTitle() {
            return null;
        }

        public String getSearchArtist() {
            return null;
        }

        public String getSearchAlbum() {
            return null;
        }

        public String getSearchGenre() {
            return null;
        }

        public String getSearchDate() {
            return null;
        }

        public String getSearchResource() {
            return null;
        }

        public String getSearchStreamID() {
            return null;
        }

        public int getSearchCacheLocation() {
            return 0;
        }

        public String getSearchRole(int tag) {
            return null;
        }

        /**
         * The flag is only stored here. None of the getters in these contexts read it.
         */
        public boolean isTitleSearch() {
            return this.titleSearch;
        }

        public void setTitleSearch(boolean titleSearch) {
            this.titleSearch = titleSearch;
        }

        public ArrayList<Integer> getRoleTags() {
            return this.roleTags;
        }

        /**
         * Ignores duplicates. This list is what setAlbum, setItem and setContainedItem walk to
         * clear cached role values, so every tag later passed to getSearchRole must be added here
         * first, or a value cached for the previous object is returned.
         */
        public void addRoleTag(int tag) {
            for(int i = 0; i < this.roleTags.size(); i++) {
                if(this.roleTags.get(i) == tag) {
                    return;
                }
            }
            this.roleTags.add(tag);
        }
    }


    /**
     * One instance is reused across albums. setAlbum must be called before each match to drop the
     * values cached for the previous album.
     */
    private class AlbumSearchContext extends SearchContext {
        private Album album;

        protected String searchTitle;
        protected String searchArtist;
        protected String searchGenre;
        protected String searchDate;

        /**
         * Sized from numFileTags when the context is created, so that count must not grow
         * afterwards.
         */
        protected String[] searchRoles = new String[numFileTags];

        /**
         * The null checks only skip redundant writes. The net effect is that every cached field is
         * cleared.
         */
        public void setAlbum(Album album) {
            this.album = album;
            if(this.searchTitle != null) {
                this.searchTitle = null;
            }
            if(this.searchArtist != null) {
                this.searchArtist = null;
            }
            if(this.searchGenre != null) {
                this.searchGenre = null;
            }
            if(this.searchDate != null) {
                this.searchDate = null;
            }
            for(int i = 0; i < roleTags.size(); i++) {
                int tag = roleTags.get(i);
                if(searchRoles[tag] != null) {
                    searchRoles[tag] = null;
                }
            }
        }

        /**
         * Requires a non-null display title. Unlike the other fields, it is lowercased without a
         * check.
         */
        @Override
        public String getSearchTitle() {
            if(this.searchTitle == null) {
                this.searchTitle = album.getDisplayTitle().toLowerCase();
            }
            return this.searchTitle;
        }

        /**
         * A null value is not cached, so it is looked up again on every call.
         */
        @Override
        public String getSearchArtist() {
            if(this.searchArtist == null) {
                String value = album.getAlbumArtistSearchValue();
                if(value != null) {
                    this.searchArtist = value.toLowerCase();
                }
            }
            return this.searchArtist;
        }

        /**
         * Genre, date and roles come from the complete album, not directly from the album given to
         * setAlbum. There is no getSearchAlbum override, so album filters always see null here.
         */
        @Override
        public String getSearchGenre() {
            if(this.searchGenre == null) {
                String value = getGenreSearchValue(album.getCompleteAlbum());
                if(value != null) {
                    this.searchGenre = value.toLowerCase();
                }
            }
            return this.searchGenre;
        }

        @Override
        public String getSearchDate() {
            if(this.searchDate == null) {
                String value = album.getCompleteAlbum().getDate();
                if(value != null) {
                    this.searchDate = value.toLowerCase();
                }
            }
            return this.searchDate;
        }

        @Override
        public String getSearchRole(int tag) {
            if(this.searchRoles[tag] == null) {
                String value = getArtistRoleSearchValue(tag, album.getCompleteAlbum());
                if(value != null) {
                    this.searchRoles[tag] = value.toLowerCase();
                }
            }
            return this.searchRoles[tag];
        }
    }


    /**
     * Same reuse rule as AlbumSearchContext: call setItem before matching each item.
     */
    private class ItemSearchContext extends SearchContext {
        private Item item;

        protected String searchTitle;
        protected String searchArtist;
        protected String searchAlbum;
        protected String searchGenre;
        protected String searchDate;
        protected int searchCacheLocation;

        protected String[] searchRoles = new String[numFileTags];

        public void setItem(Item item) {
            this.item = item;
            if(this.searchTitle != null) {
                this.searchTitle = null;
            }
            if(this.searchArtist != null) {
                this.searchArtist = null;
            }
            if(this.searchAlbum != null) {
                this.searchAlbum = null;
            }
            if(this.searchGenre != null) {
                this.searchGenre = null;
            }
            if(this.searchDate != null) {
                this.searchDate = null;
            }
            if(this.searchCacheLocation != 0) {
                this.searchCacheLocation = 0;
            }
            for(int i = 0; i < roleTags.size(); i++) {
                int tag = roleTags.get(i);
                if(searchRoles[tag] != null) {
                    searchRoles[tag] = null;
                }
            }
        }

        @Override
        public String getSearchTitle() {
            if(this.searchTitle == null) {
                this.searchTitle = item.getDisplayTitle().toLowerCase();
            }
            return this.searchTitle;
        }

        @Override
        public String getSearchArtist() {
            if(this.searchArtist == null) {
                String value = item.getArtistSearchValue();
                if(value != null) {
                    this.searchArtist = value.toLowerCase();
                }
            }
            return this.searchArtist;
        }

        @Override
        public String getSearchAlbum() {
            if(this.searchAlbum == null) {
                String value = item.getAlbumSearchValue();
                if(value != null) {
                    this.searchAlbum = value.toLowerCase();
                }
            }
            return this.searchAlbum;
        }

        @Override
        public String getSearchGenre() {
            if(this.searchGenre == null) {
                String value = getGenreSearchValue(item);
                if(value != null) {
                    this.searchGenre = value.toLowerCase();
                }
            }
            return this.searchGenre;
        }

        @Override
        public String getSearchDate() {
            if(this.searchDate == null) {
                String value = item.getDate();
                if(value != null) {
                    this.searchDate = value.toLowerCase();
                }
            }
            return this.searchDate;
        }

        /**
         * 0 means no location. It is not cached, so an item without a location is asked again on
         * every call.
         */
        @Override
        public int getSearchCacheLocation() {
            if(this.searchCacheLocation == 0) {
                int value = item.getCacheLocation();
                if(value != 0) {
                    this.searchCacheLocation = value;
                }
            }
            return this.searchCacheLocation;
        }

        @Override
        public String getSearchRole(int tag) {
            if(this.searchRoles[tag] == null) {
                String value = getArtistRoleSearchValue(tag, item);
                if(value != null) {
                    this.searchRoles[tag] = value.toLowerCase();
                }
            }
            return this.searchRoles[tag];
        }
    }


    /**
     * Artist, album, genre, date, cache location and roles come only from the item behind an
     * AudioItemAlias. The stream ID comes only from an AudioStream. Title and resource come from
     * any contained item. For other kinds these fields stay absent.
     */
    private class ContainedItemSearchContext extends SearchContext {
        private ContainedItem containedItem;

        protected String searchTitle;
        protected String searchArtist;
        protected String searchAlbum;
        protected String searchGenre;
        protected String searchDate;
        protected String searchResource;
        protected String searchStreamID;
        protected int searchCacheLocation;

        protected String[] searchRoles = new String[numFileTags];

        public void setContainedItem(ContainedItem containedItem) {
            this.containedItem = containedItem;
            if(this.searchTitle != null) {
                this.searchTitle = null;
            }
            if(this.searchArtist != null) {
                this.searchArtist = null;
            }
            if(this.searchAlbum != null) {
                this.searchAlbum = null;
            }
            if(this.searchGenre != null) {
                this.searchGenre = null;
            }
            if(this.searchDate != null) {
                this.searchDate = null;
            }
            if(this.searchResource != null) {
                this.searchResource = null;
            }
            if(this.searchStreamID != null) {
                this.searchStreamID = null;
            }
            if(this.searchCacheLocation != 0) {
                this.searchCacheLocation = 0;
            }
            for(int i = 0; i < roleTags.size(); i++) {
                int tag = roleTags.get(i);
                if(searchRoles[tag] != null) {
                    searchRoles[tag] = null;
                }
            }
        }

        @Override
        public String getSearchTitle() {
            if(this.searchTitle == null) {
                this.searchTitle = containedItem.getDisplayTitle().toLowerCase();
            }
            return this.searchTitle;
        }

        @Override
        public String getSearchArtist() {
            if(this.searchArtist == null && containedItem instanceof AudioItemAlias) {
                String value = ((AudioItemAlias)containedItem).getItem().getArtistSearchValue();
                if(value != null) {
                    this.searchArtist = value.toLowerCase();
                }
            }
            return this.searchArtist;
        }

        @Override
        public String getSearchAlbum() {
            if(this.searchAlbum == null && containedItem instanceof AudioItemAlias) {
                String value = ((AudioItemAlias)containedItem).getItem().getAlbumSearchValue();
                if(value != null) {
                    this.searchAlbum = value.toLowerCase();
                }
            }
            return this.searchAlbum;
        }

        @Override
        public String getSearchGenre() {
            if(this.searchGenre == null && containedItem instanceof AudioItemAlias) {
                AudioItem item = ((AudioItemAlias)containedItem).getItem();
                String value = getGenreSearchValue(item);
                if(value != null) {
                    this.searchGenre = value.toLowerCase();
                }
            }
            return this.searchGenre;
        }

        @Override
        public String getSearchDate() {
            if(this.searchDate == null && containedItem instanceof AudioItemAlias) {
                String value = ((AudioItemAlias)containedItem).getItem().getDate();
                if(value != null) {
                    this.searchDate = value.toLowerCase();
                }
            }
            return this.searchDate;
        }

        @Override
        public String getSearchResource() {
            if(this.searchResource == null) {
                String value = containedItem.getSearchResource();
                if(value != null) {
                    this.searchResource = value.toLowerCase();
                }
            }
            return this.searchResource;
        }

        @Override
        public String getSearchStreamID() {
            if(this.searchStreamID == null && containedItem instanceof AudioStream) {
                String value = ((AudioStream)containedItem).getStreamID();
                if(value != null) {
                    this.searchStreamID = value.toLowerCase();
                }
            }
            return this.searchStreamID;
        }

        @Override
        public int getSearchCacheLocation() {
            if(this.searchCacheLocation == 0 && containedItem instanceof AudioItemAlias) {
                int value = ((AudioItemAlias)containedItem).getItem().getCacheLocation();
                if(value != 0) {
                    this.searchCacheLocation = value;
                }
            }
            return this.searchCacheLocation;
        }

        @Override
        public String getSearchRole(int tag) {
            if(this.searchRoles[tag] == null && containedItem instanceof AudioItemAlias) {
                AudioItem item = ((AudioItemAlias)containedItem).getItem();
                String value = getArtistRoleSearchValue(tag, item);
                if(value != null) {
                    this.searchRoles[tag] = value.toLowerCase();
                }
            }
            return this.searchRoles[tag];
        }
    }

    /**
     * Holds one artist, either plain (roleTag -1) or in a role. The single searchValue serves
     * whichever of title or role is active.
     */
    private class ArtistSearchContext extends SearchContext {
        private IdentityString artist;

        private int roleTag = -1;

        private String searchValue;

        /**
         * Returns to plain-artist mode, in which only getSearchTitle answers.
         */
        public void setArtist(IdentityString artist) {
            this.artist = artist;
            if(this.roleTag >= 0) {
                this.roleTag = -1;
            }
            if(this.searchValue != null) {
                this.searchValue = null;
            }
        }

        /**
         * In role mode, getSearchTitle answers null and only getSearchRole for this tag answers.
         * Any negative roleTag gives plain-artist behaviour for getSearchTitle.
         */
        public void setArtistRole(IdentityString artist, int roleTag) {
            this.artist = artist;
            if(roleTag != this.roleTag) {
                this.roleTag = roleTag;
            }
            if(this.searchValue != null) {
                this.searchValue = null;
            }
        }

        @Override
        public String getSearchTitle() {
            if(this.roleTag < 0) {
                if(this.searchValue == null) {
                    // The text comes from the artist's toString and is lowercased to match the
                    // comparison values.
                    this.searchValue = artist.toString().toLowerCase();
                }
                return this.searchValue;
            }
            return null;
        }

        @Override
        public String getSearchRole(int tag) {
            if(tag == this.roleTag) {
                if(this.searchValue == null) {
                    this.searchValue = artist.toString().toLowerCase();
                }
                return this.searchValue;
            }
            return null;
        }
    }
}
