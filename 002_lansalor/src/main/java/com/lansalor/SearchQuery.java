/*
 * Parses a search criteria string with a hand-written recursive-descent parser that moves the
 * shared cursor pos through qstr, building a tree of Node objects from singleton Token instances.
 * Once parsing succeeds, parse walks the tree: each top-level and-factor must be a relational
 * expression or an or of relational expressions. A upnp:class comparison becomes a class
 * constraint that the match methods use, an @refID exists true term marks the whole query as
 * matching nothing, and every other comparison becomes a property/operator/value filter triple.
 * Callers must call parse before the getter, the match methods or toString, since all of them read
 * fields that parse fills in.
 */
package com.lansalor;

import java.util.ArrayList;

import org.midaza.Log;

public class SearchQuery {

    /**
     * Each getter returns one of these shared instances, so code such as checkUpnpClass can
     * compare operators by identity (binOp == TOKEN_EQUAL) instead of by type or text.
     */
    private static TokenAsterisk TOKEN_ASTERISK = new TokenAsterisk();
    private static TokenLeftParen TOKEN_LEFT_PAREN = new TokenLeftParen();
    private static TokenRightParen TOKEN_RIGHT_PAREN = new TokenRightParen();
    private static TokenAnd TOKEN_AND = new TokenAnd();
    private static TokenOr TOKEN_OR = new TokenOr();
    private static TokenEqual TOKEN_EQUAL = new TokenEqual();
    private static TokenLess TOKEN_LESS = new TokenLess();
    private static TokenGreater TOKEN_GREATER = new TokenGreater();
    private static TokenNotEqual TOKEN_NOT_EQUAL = new TokenNotEqual();
    private static TokenLessEqual TOKEN_LESS_EQUAL = new TokenLessEqual();
    private static TokenGreaterEqual TOKEN_GREATER_EQUAL = new TokenGreaterEqual();
    private static TokenContains TOKEN_CONTAINS = new TokenContains();
    private static TokenDoesNotContain TOKEN_DOES_NOT_CONTAIN = new TokenDoesNotContain();
    private static TokenDerivedFrom TOKEN_DERIVED_FROM = new TokenDerivedFrom();
    private static TokenExists TOKEN_EXISTS = new TokenExists();
    private static TokenTrue TOKEN_TRUE = new TokenTrue();
    private static TokenFalse TOKEN_FALSE = new TokenFalse();
    private static TokenSpace TOKEN_SPACE = new TokenSpace();
    
    /**
     * The raw query text, read but never changed; every getToken method indexes into it at pos.
     */
    private String qstr;
    private Log log;
    /**
     * Cursor into qstr shared by all parse methods; a method that fails part way restores the
     * value it saved on entry, so the caller can try another alternative from the same place.
     */
    private int pos;
    private Node rootNode;
    /**
     * Set only by an upnp:class = "..." factor; checkUpnpClass allows at most one of this and
     * upnpParentClass to be set.
     */
    private String upnpClass;
    /**
     * Set only by an upnp:class derivedfrom "..." factor; matched exactly or as a dotted prefix in
     * matchesUpnpClass.
     */
    private String upnpParentClass;
    /**
     * Accumulator for the filter triples of the factor being inspected; processFactor moves it
     * into contentFiltersList and clears it, so each factor starts a fresh list.
     */
    private ArrayList<String[]> contentFilters;
    /**
     * One inner list per top-level factor that produced filters, each holding the triples of that
     * factor's or-terms; stays null when no factor produced any.
     */
    private ArrayList<ArrayList<String[]>> contentFiltersList;
    private boolean factorIsFalse;

    public SearchQuery(String qstr, Log log) {
        this.qstr = qstr;
        this.log = log;
    }

    /**
     * Resets only pos, so upnpClass, upnpParentClass and the filter fields keep whatever an
     * earlier call on the same instance set. Rejections come as ParseError in three stages: no
     * expression at all, text left over after the expression, or a tree shape or operator that
     * inspectRootNode does not support.
     */
    public void parse() {
        pos = 0;
        rootNode = parseSearchCrit();
        if (rootNode == null) {
            throw new ParseError("incorrect search query '"+qstr+"'");
        } else if (pos < qstr.length()) {
            throw new ParseError("unexpected search query data '"+qstr.substring(pos)+"'");
        } else if (!inspectRootNode()) {
            throw new ParseError("unsupported search query '"+qstr+"'");
        }
        // Any filters gathered before the false term are dropped; callers get one factor with no
        // filters rather than null.
        if (factorIsFalse) {
            contentFiltersList = new ArrayList<ArrayList<String[]>>();
            contentFiltersList.add(new ArrayList<String[]>());
        }
        if (log.isDebug()) {
            log.trace("SearchQuery: upnpClass="+upnpClass);
            log.trace("SearchQuery: upnpParentClass="+upnpParentClass);
            if (contentFiltersList != null) {
                for (int i=0; i<contentFiltersList.size(); ++i) {
                    log.trace("SearchQuery: contentFiltersList{"+i+"}:");
                    ArrayList<String[]> contentFilters = contentFiltersList.get(i);
                    for (int j=0; j<contentFilters.size(); ++j) {
                        String[] contentFilter = contentFilters.get(j);
                        log.trace("SearchQuery: contentFilter="+contentFilter[0]+"/"+contentFilter[1]+"/"+contentFilter[2]);
                    }
                }
            }
        }
    }

    public ArrayList<ArrayList<String[]>> getContentFiltersList() {
        return contentFiltersList;
    }

    /**
     * An exact class takes precedence; with only a base class, equality or a dotted prefix
     * matches, so base object.item matches object.item.audioItem but not object.itemX. With
     * neither set, every item matches, including a null class.
     */
    public boolean matchesUpnpClass(String contentItemUpnpClass) {
        if (upnpClass != null) {
            return upnpClass.equals(contentItemUpnpClass);
        } else if (upnpParentClass != null) {
            // The null check is needed only here because startsWith would throw on a null item
            // class, while equals simply returns false.
            return upnpParentClass.equals(contentItemUpnpClass)
                || (contentItemUpnpClass != null && contentItemUpnpClass.startsWith(upnpParentClass+"."));
        } else {
            return true;
        }
    }

    /**
     * True only for an exact-equality class constraint; a derivedfrom constraint or no constraint
     * always yields false.
     */
    public boolean matchesOnlyUpnpClass(String contentItemUpnpClass) {
        if (upnpClass != null) {
            return upnpClass.equals(contentItemUpnpClass);
        } else {
            return false;
        }
    }

    /**
     * Unlike matchesUpnpClass, this accepts only the derivedfrom base class itself and no dotted
     * subclasses, and is false when no derivedfrom constraint was parsed.
     */
    public boolean derivedFromUpnpClass(String contentItemUpnpClass) {
        if (upnpParentClass != null) {
            return upnpParentClass.equals(contentItemUpnpClass);
        } else {
            return false;
        }
    }

    /**
     * "*" is accepted with no constraints. An and-expression is checked factor by factor and stops
     * at the first unsupported one; any other root, a single relational or or-expression, is
     * treated as the sole factor.
     */
    private boolean inspectRootNode() {
        log.trace("inspectRootNode: rootNode="+rootNode.debugString());
        if (rootNode instanceof NodeAsterisk) {
            // all ok
            return true;
        } else if (rootNode instanceof NodeAndExp) {
            NodeAndExp andExp = (NodeAndExp) rootNode;
            ArrayList<NodeSearchExp> factors = andExp.getFactors();
            for (int i=0; i<factors.size(); ++i) {
                if (!processFactor(factors.get(i))) {
                    return false;
                }
            }
            return true;
        } else {
            // rootNode is the only factor
            return processFactor((NodeSearchExp) rootNode);
        }
    }

    /**
     * Runs the checks for one factor and, if the factor produced filters, commits them as a new
     * inner list. Once factorIsFalse is set, later factors are still checked for support, but
     * their filters stay in contentFilters and are never committed.
     */
    private boolean processFactor(NodeSearchExp searchExp) {
        if (inspectFactor(searchExp)) {
            if (factorIsFalse) {
                // the factor expression is false - it is not necessary to process further
                return true;
            }
            // A factor that only set the class constraint, or only tested @refID exists false,
            // leaves contentFilters null and adds no inner list.
            if (contentFilters != null) {
                if (contentFiltersList == null) {
                    contentFiltersList = new ArrayList<ArrayList<String[]>>();
                }
                contentFiltersList.add(contentFilters);
                contentFilters = null;
            }
            return true;
        } else {
            return false;
        }
    }

    /**
     * Factors reaching here are relational or or-expressions only, because parseSearchTerm
     * flattens nested and-expressions into the parent's factor list.
     */
    private boolean inspectFactor(NodeSearchExp searchExp) {
        log.trace("inspectFactor: searchExp="+searchExp.debugString());
        if (searchExp instanceof NodeRelExp) {
            NodeRelExp relExp = (NodeRelExp) searchExp;
            return checkRelExp(relExp);
        } else {
            // Every term of an or-factor adds its triples to the same contentFilters list, so the
            // inner list stands for the alternatives of that factor.
            NodeOrExp orExp = (NodeOrExp) searchExp;
            ArrayList<NodeSearchExp> terms = orExp.getTerms();
            for (int i=0; i<terms.size(); ++i) {
                NodeSearchExp term = terms.get(i);
                log.trace("inspectFactor: term="+term.debugString());
                // An or-term that is an and-expression, such as a = "1" or (b = "2" and c = "3"),
                // is rejected here, so the query fails as unsupported.
                if (term instanceof NodeRelExp) {
                    NodeRelExp relExp = (NodeRelExp) term;
                    if (!checkRelExp(relExp)) {
                        return false;
                    }
                } else {
                    return false;
                }
            }
            return true;
        }
    }

    /**
     * Only the first upnp:class expression of the whole query is accepted, and only with = or
     * derivedfrom; for example, upnp:class contains "audio" returns false and parse reports an
     * unsupported query.
     */
    private boolean checkUpnpClass(NodeBinExp relExp) {
        if (upnpClass == null && upnpParentClass == null) {
            String upnpClass = relExp.getQuotedVal().getValue();
            TokenBinOp binOp = relExp.getBinOp();
            if (binOp == TOKEN_EQUAL) {
                this.upnpClass = upnpClass;
                return true;
            } else if (binOp == TOKEN_DERIVED_FROM) {
                upnpParentClass = upnpClass;
                return true;
            } else {
                return false;
            }
        } else {
            log.trace("checkUpnpClass: multiple upnp:class expressions");
            return false;
        }
    }

    private boolean checkRelExp(NodeRelExp relExp) {
        if (relExp instanceof NodeBinExp) {
            NodeBinExp bin = (NodeBinExp) relExp;
            String property = bin.getProperty().getValue();
            if ("upnp:class".equals(property)) {
                return checkUpnpClass(bin);
            } else {
                return checkBinExp(bin);
            }
        } else {
            NodeExistsExp exists = (NodeExistsExp) relExp;
            String property = exists.getProperty().getValue();
            // @refID exists false adds no filter and changes nothing; exists true sets
            // factorIsFalse, even when it is only one term of an or.
            if ("@refID".equals(property)) {
                if (exists.getBoolVal() == TOKEN_FALSE) {
                    return true;
                } else {
                    // the factor expression is false - it is not necessary to process further
                    factorIsFalse = true;
                    return true;
                }
            } else {
                return checkExistsExp(exists);
            }
        }
    }

    /**
     * Records property, operator text and unescaped value, in that order, which is the order parse
     * logs and callers read; for example, dc:title contains "x" becomes {dc:title, contains, x}.
     */
    private boolean checkBinExp(NodeBinExp relExp) {
        log.trace("checkBinExp: binExp="+relExp.debugString());
        TokenBinOp binOp = relExp.getBinOp();
        log.trace("checkBinExp: binOp="+binOp);
        String property = relExp.getProperty().getValue();
        log.trace("checkBinExp: property="+property);
        String quotedVal = relExp.getQuotedVal().getValue();
        log.trace("checkBinExp: quotedVal="+quotedVal);
        // Unlike upnp:class, other properties cannot be tested with derivedfrom, so such a term
        // makes the query unsupported.
        if (binOp == TOKEN_DERIVED_FROM) {
            // derivedfrom only makes sense for upnp:class
            return false;
        }
        if (contentFilters == null) {
            contentFilters = new ArrayList<String[]>();
        }
        contentFilters.add(new String[] { property, binOp.toString(), quotedVal });
        return true;
    }

    /**
     * The middle element is the literal "exists" and the last is "true" or "false" from the
     * token's toString, so callers can tell existence triples from comparison triples by the
     * operator slot.
     */
    private boolean checkExistsExp(NodeExistsExp relExp) {
        String property = relExp.getProperty().getValue();
        log.trace("checkExistsExp: property="+property);
        TokenBoolVal boolVal = relExp.getBoolVal();
        log.trace("checkExistsExp: boolVal="+boolVal);
        if ("@refID".equals(property)) {
            if (boolVal == TOKEN_FALSE) {
                return true;
            } else {
                // the factor expression is false - it is not necessary to process further
                factorIsFalse = true;
                return true;
            }
        } else {
            // Lazily created here as in checkBinExp, so a factor whose terms are all class or
            // @refID tests keeps contentFilters null.
            if (contentFilters == null) {
                contentFilters = new ArrayList<String[]>();
            }
            contentFilters.add(new String[] { property, "exists", boolVal.toString() });
            return true;
        }
    }

    /**
     * Prints the flattened tree with each and/or group in parentheses; it needs rootNode, so it is
     * usable only after parse has run.
     */
    public String toString() {
        return rootNode.toString();
    }

    /**
     * Tries a search expression first and falls back to a lone "*"; a query such as "* and x"
     * reads the asterisk and then fails the leftover-text check in parse.
     */
    private Node parseSearchCrit() {
        // The asterisk check reads charAt(pos) without a bounds test, which would
        // throw StringIndexOutOfBoundsException on an empty string; returning null here turns that
        // into the "incorrect search query" error instead.
        if ("".equals(qstr)) {
            return null;
        }
        // A property cannot start with '*', so parseSearchExp fails at once on "*" with pos
        // unchanged, leaving the asterisk for parseAsterisk.
        Node node = parseSearchExp();
        if (node != null) {
            return node;
        }
        node = parseAsterisk();
        if (node != null) {
            return node;
        }
        return null;
    }

    /**
     * Accepts exactly one '*' character; any text after it is left for parse to reject.
     */
    private NodeAsterisk parseAsterisk() {
        TokenAsterisk tokenAsterisk = getTokenAsterisk();
        if (tokenAsterisk != null) {
            return new NodeAsterisk();
        } else {
            return null;
        }
    }

    /**
     * Reads terms joined by " or " with mandatory whitespace on both sides; because terms are
     * and-chains, and binds tighter than or. For a = "1" or b = "2" the result is a NodeOrExp with
     * two terms.
     */
    private NodeSearchExp parseSearchExp() {
        int startPos = pos;
        NodeSearchExp term = parseSearchTerm();
        if (term != null) {
            ArrayList<NodeSearchExp> terms = new ArrayList<NodeSearchExp>();
            terms.add(term);
            // End of the last fully read term; every failed or partial "space or space term"
            // attempt rewinds to it, so trailing whitespace or a dangling "or" stays unread.
            int lastPos = pos;
            while (true) {
                TokenSpace tokenSpace = getTokenSpace();
                if (tokenSpace == null) {
                    break;
                }
                TokenOr tokenOr = getTokenOr();
                if (tokenOr == null) {
                    break;
                }
                tokenSpace = getTokenSpace();
                if (tokenSpace == null) {
                    break;
                }
                term = parseSearchTerm();
                if (term == null) {
                    break;
                } else if (term instanceof NodeOrExp) {
                    NodeOrExp or = (NodeOrExp) term;
                    terms.addAll(or.getTerms());
                } else {
                    terms.add(term);
                }
                lastPos = pos;
            }
            // Rewinds past whatever the final failed loop iteration consumed, such as the space
            // read before a word that is not "or".
            pos = lastPos;
            if (terms.size() == 1) {
                return terms.get(0);
            } else {
                return new NodeOrExp(terms);
            }
        } else {
            pos = startPos;
            return null;
        }
    }

    /**
     * Mirrors parseSearchExp one level down: reads factors joined by " and ", flattening any
     * and-expression a factor returns, and returns the bare factor when there is only one.
     */
    private NodeSearchExp parseSearchTerm() {
        log.trace(">parseSearchTerm pos="+pos);
        int startPos = pos;
        NodeSearchExp factor = parseSearchFactor();
        if (factor != null) {
            ArrayList<NodeSearchExp> factors = new ArrayList<NodeSearchExp>();
            // A parenthesised and-expression as the first factor is merged too, so (a = "1" and b
            // = "2") and c = "3" gives three flat factors.
            if (factor instanceof NodeAndExp) {
                factors.addAll(((NodeAndExp) factor).getFactors());
            } else {
                factors.add(factor);
            }
            int lastPos = pos;
            while (true) {
                TokenSpace tokenSpace = getTokenSpace();
                if (tokenSpace == null) {
                    break;
                }
                TokenAnd tokenAnd = getTokenAnd();
                if (tokenAnd == null) {
                    break;
                }
                tokenSpace = getTokenSpace();
                if (tokenSpace == null) {
                    break;
                }
                factor = parseSearchFactor();
                if (factor == null) {
                    break;
                } else if (factor instanceof NodeAndExp) {
                    NodeAndExp and = (NodeAndExp) factor;
                    factors.addAll(and.getFactors());
                } else {
                    factors.add(factor);
                }
                lastPos = pos;
            }
            // getTokenAnd only checks a prefix, so for a = "1" andx the loop reads "and", finds no
            // space after it and breaks; this rewind puts pos back before the space.
            pos = lastPos;
            if (factors.size() == 1) {
                factor = factors.get(0);
                log.trace("<parseSearchTerm factor0="+factor+" pos="+pos);
                return factor;
            } else {
                NodeAndExp andExp = new NodeAndExp(factors);
                log.trace("<parseSearchTerm andExp="+andExp+" pos="+pos);
                return andExp;
            }
        } else {
            pos = startPos;
            log.trace("<parseSearchTerm null pos="+pos);
            return null;
        }
    }

    /**
     * A relational expression is tried before a parenthesised one; since a property cannot start
     * with '(', the two alternatives never both match.
     */
    private NodeSearchExp parseSearchFactor() {
        log.trace(">parseSearchFactor pos="+pos);
        NodeRelExp relExp = parseRelExp();
        if (relExp != null) {
            log.trace("<parseSearchFactor relExp="+relExp+" pos="+pos);
            return relExp;
        }
        NodeSearchExp parenExp = parseParenExp();
        if (parenExp != null) {
            log.trace("<parseSearchFactor parenExp="+parenExp+" pos="+pos);
            return parenExp;
        }
        log.trace("<parseSearchFactor null pos="+pos);
        return null;
    }

    /**
     * Returns the inner expression itself with no wrapper node, which lets callers flatten it into
     * their own and/or lists; on any failure pos goes back to before the '('.
     */
    private NodeSearchExp parseParenExp() {
        int startPos = pos;
        TokenLeftParen leftParen = getTokenLeftParen();
        if (leftParen == null) {
            return null;
        }
        // Whitespace is optional right inside both parentheses, so the returned space tokens are
        // not checked.
        TokenSpace space = getTokenSpace();
        NodeSearchExp searchExp = parseSearchExp();
        if (searchExp == null) {
            pos = startPos;
            return null;
        }
        space = getTokenSpace();
        TokenRightParen rightParen = getTokenRightParen();
        if (rightParen == null) {
            pos = startPos;
            return null;
        }
        return searchExp;
    }

    /**
     * Both alternatives begin with a property, so if parseBinExp fails, parseExistsExp reads the
     * same property again from the restored pos.
     */
    private NodeRelExp parseRelExp() {
        log.trace(">parseRelExp pos="+pos);
        NodeBinExp binExp = parseBinExp();
        if (binExp != null) {
            log.trace("<parseRelExp binExp="+binExp+" pos="+pos);
            return binExp;
        }
        NodeExistsExp existsExp = parseExistsExp();
        if (existsExp != null) {
            log.trace("<parseRelExp existsExp="+existsExp+" pos="+pos);
            return existsExp;
        }
        log.trace("<parseRelExp null pos="+pos);
        return null;
    }

    /**
     * Grammar: property, whitespace, operator, whitespace, quoted value, with whitespace mandatory
     * on both sides of the operator. Any missing part restores pos and returns null, except a
     * malformed quoted value, which throws ParseError from getTokenQuotedVal.
     */
    private NodeBinExp parseBinExp() {
        log.trace(">parseBinExp pos="+pos);
        // A failed getTokenProperty does not move pos, so the first early return needs no rewind.
        int startPos = pos;
        TokenProperty property = getTokenProperty();
        if (property == null) {
            return null;
        }
        log.trace("parseBinExp property pos="+pos);
        TokenSpace space = getTokenSpace();
        if (space == null) {
            pos = startPos;
            return null;
        }
        log.trace("parseBinExp space pos="+pos);
        TokenBinOp binOp = getTokenBinOp();
        if (binOp == null) {
            pos = startPos;
            return null;
        }
        log.trace("parseBinExp binOp pos="+pos);
        space = getTokenSpace();
        if (space == null) {
            pos = startPos;
            return null;
        }
        log.trace("parseBinExp space pos="+pos);
        TokenQuotedVal quotedVal = getTokenQuotedVal();
        if (quotedVal == null) {
            pos = startPos;
            return null;
        }
        NodeBinExp binExp = new NodeBinExp(property, binOp, quotedVal);
        log.trace("<parseBinExp binExp="+binExp+" pos="+pos);
        return binExp;
    }

    /**
     * Grammar: property, whitespace, exists, whitespace, then true or false; any missing part
     * rewinds to the start so the caller sees no input consumed.
     */
    private NodeExistsExp parseExistsExp() {
        log.trace(">parseExistsExp pos="+pos);
        int startPos = pos;
        TokenProperty property = getTokenProperty();
        if (property == null) {
            return null;
        }
        log.trace("parseExistsExp property pos="+pos);
        TokenSpace space = getTokenSpace();
        if (space == null) {
            pos = startPos;
            return null;
        }
        log.trace("parseExistsExp space pos="+pos);
        TokenExists tokenExists = getTokenExists();
        if (tokenExists == null) {
            pos = startPos;
            return null;
        }
        log.trace("parseExistsExp exists pos="+pos);
        space = getTokenSpace();
        if (space == null) {
            pos = startPos;
            return null;
        }
        log.trace("parseExistsExp space pos="+pos);
        TokenBoolVal boolVal = getTokenBoolVal();
        if (boolVal == null) {
            pos = startPos;
            return null;
        }
        NodeExistsExp existsExp = new NodeExistsExp(property, boolVal);
        log.trace("<parseExistsExp existsExp="+existsExp+" pos="+pos);
        return existsExp;
    }

    /**
     * Unlike the other getters this has no length check; the empty-query test in parseSearchCrit
     * is what keeps it from reading past the end.
     */
    private TokenAsterisk getTokenAsterisk() {
        if (qstr.charAt(pos) == '*') {
            pos++;
            return TOKEN_ASTERISK;
        }
        return null;
    }

    private TokenLeftParen getTokenLeftParen() {
        if (pos < qstr.length() && qstr.charAt(pos) == '(') {
            pos++;
            return TOKEN_LEFT_PAREN;
        }
        return null;
    }

    private TokenRightParen getTokenRightParen() {
        if (pos < qstr.length() && qstr.charAt(pos) == ')') {
            pos++;
            return TOKEN_RIGHT_PAREN;
        }
        return null;
    }

    /**
     * Matches by prefix only, so no word boundary is enforced here; the callers enforce it by
     * requiring whitespace right after.
     */
    private TokenAnd getTokenAnd() {
        if (qstr.substring(pos).startsWith("and")) {
            pos += 3;
            return TOKEN_AND;
        }
        return null;
    }

    /**
     * Same prefix-only match as getTokenAnd; "order" at this position would consume "or" and then
     * fail the space check in parseSearchExp, which rewinds.
     */
    private TokenOr getTokenOr() {
        if (qstr.substring(pos).startsWith("or")) {
            pos += 2;
            return TOKEN_OR;
        }
        return null;
    }

    /**
     * Two-character operators are checked before their one-character prefixes; for example, "<="
     * at pos gives TOKEN_LESS_EQUAL and advances 2, while "< " gives TOKEN_LESS and advances 1.
     * Word operators advance by their exact length.
     */
    private TokenBinOp getTokenBinOp() {
        if (pos >= qstr.length()) {
            return null;
        }
        if (qstr.charAt(pos) == '=') {
            pos++;
            return TOKEN_EQUAL;
        } else if (qstr.charAt(pos) == '<') {
            // The length guard lets a '<' at the very end of the query be read as TOKEN_LESS
            // instead of indexing past the end.
            if (pos+1 < qstr.length() && qstr.charAt(pos+1) == '=') {
                pos += 2;
                return TOKEN_LESS_EQUAL;
            } else {
                pos++;
                return TOKEN_LESS;
            }
        } else if (qstr.charAt(pos) == '>') {
            if (pos+1 < qstr.length() && qstr.charAt(pos+1) == '=') {
                pos += 2;
                return TOKEN_GREATER_EQUAL;
            } else {
                pos++;
                return TOKEN_GREATER;
            }
        } else if (qstr.substring(pos).startsWith("!=")) {
            pos += 2;
            return TOKEN_NOT_EQUAL;
        } else if (qstr.substring(pos).startsWith("contains")) {
            pos += 8;
            return TOKEN_CONTAINS;
        } else if (qstr.substring(pos).startsWith("doesNotContain")) {
            pos += 14;
            return TOKEN_DOES_NOT_CONTAIN;
        } else if (qstr.substring(pos).startsWith("derivedfrom")) {
            pos += 11;
            return TOKEN_DERIVED_FROM;
        } else {
            return null;
        }
    }

    /**
     * The match is case-sensitive, so "Exists" is not accepted.
     */
    private TokenExists getTokenExists() {
        if (qstr.substring(pos).startsWith("exists")) {
            pos += 6;
            return TOKEN_EXISTS;
        }
        return null;
    }

    /**
     * true is tried first; the two words share no prefix, so the order does not change the result.
     */
    private TokenBoolVal getTokenBoolVal() {
        if (qstr.substring(pos).startsWith("true")) {
            pos += 4;
            return TOKEN_TRUE;
        }
        if (qstr.substring(pos).startsWith("false")) {
            pos += 5;
            return TOKEN_FALSE;
        }
        return null;
    }

    /**
     * Consumes a whole run of whitespace as one token; with none at pos it returns null and leaves
     * pos unchanged, which the callers rely on to detect mandatory whitespace.
     */
    private TokenSpace getTokenSpace() {
        int len = 0;
        // The local copy shadows the field so scanning does not move the cursor; this.pos advances
        // only after at least one whitespace character is found.
        int pos = this.pos;
        while (pos < qstr.length()) {
            char ch = qstr.charAt(pos);
            if (isSpace(ch)) {
                ++len;
                ++pos;
            } else {
                break;
            }
        }
        if (len > 0) {
            this.pos += len;
            return TOKEN_SPACE;
        } else {
            return null;
        }
    }

    /**
     * Only this fixed set of characters separates tokens; other Unicode space characters are not
     * treated as whitespace.
     */
    private boolean isSpace(char c) {
        return c == ' ' || c == '\t' || c == '\n' || c == (char) 0x0b
            || c == '\f' || c == '\r';
    }

    /**
     * Reads a double-quoted value, unescaping only \\ and \"; for example, "a\"b" yields a"b and
     * leaves pos just past the closing quote. Unlike the other getters, bad input throws
     * ParseError instead of returning null, so the parser does not backtrack from it.
     */
    private TokenQuotedVal getTokenQuotedVal() {
        if (pos < qstr.length() && qstr.charAt(pos) == '"') {
            StringBuilder sb = new StringBuilder();
            for (int i=pos+1; i<qstr.length(); ++i) {
                // A backslash must be followed by another backslash or a quote; anything else,
                // including a backslash as the last character, ends the parse with an error.
                if (qstr.charAt(i) == '\\') {
                    if (i+1 < qstr.length() && qstr.charAt(i+1) == '\\') {
                        sb.append('\\');
                        ++i;
                    } else if (i+1 < qstr.length() && qstr.charAt(i+1) == '"') {
                        sb.append('"');
                        ++i;
                    } else {
                        throw new ParseError("search query has incorrect escape sequence");
                    }
                } else if (qstr.charAt(i) == '"') {
                    pos = i+1;
                    return new TokenQuotedVal(sb.toString());
                } else {
                    sb.append(qstr.charAt(i));
                }
            }
            // Reached when the loop runs off the end of qstr without finding an unescaped closing
            // quote.
            throw new ParseError("search query has missing closing quote");
        } else {
            return null;
        }
    }

    /**
     * Reads the longest run of letters and the characters @ : [ ] = ' "; digits and other
     * characters end it, and an empty run returns null without moving pos.
     */
    private TokenProperty getTokenProperty() {
        int len = 0;
        int pos = this.pos;
        while (pos < qstr.length()) {
            char ch = qstr.charAt(pos);
            // Because '=' and '"' belong to this set, dc:title="x" written without spaces is read
            // as one property, and the mandatory-space check in parseBinExp then fails.
            if ((ch >= 'a' && ch <= 'z')
                    || (ch >= 'A' && ch <= 'Z')
                    || ch == '@' || ch == ':' || ch == '[' || ch == ']' || ch == '='
                    || ch == '\'' || ch == '"') {
                ++len;
                ++pos;
            } else {
                break;
            }
        }
        if (len > 0) {
            int startPos = this.pos;
            this.pos += len;
            String val = qstr.substring(startPos, this.pos);
            return new TokenProperty(val);
        } else {
            return null;
        }
    }

    /**
     * Base of the parse tree; debugString adds the runtime class name to toString for the trace
     * logs.
     */
    private static abstract class Node {
        public String debugString() {
            return this.getClass().getName()+": "+toString();
        }
    }
    private static class NodeAsterisk extends Node {
        public String toString() {
            return "asterisk";
        }
    }

    private static abstract class NodeSearchExp extends Node {
    }
    /**
     * Holds the flattened alternatives that parseSearchExp collected; the list passed in is kept,
     * not copied.
     */
    private static class NodeOrExp extends NodeSearchExp {
        private ArrayList<NodeSearchExp> terms;
        public NodeOrExp(ArrayList<NodeSearchExp> terms) {
            this.terms = terms;
        }
        public ArrayList<NodeSearchExp> getTerms() {
            return terms;
        }
        public String toString() {
            StringBuilder sb = new StringBuilder();
            sb.append('(');
            for (int i=0; i<terms.size(); ++i) {
                if (i > 0) {
                    sb.append(" or ");
                }
                sb.append(terms.get(i).toString());
            }
            sb.append(')');
            return sb.toString();
        }
    }
    /**
     * Holds the flattened factors from parseSearchTerm; inspectRootNode reads them through
     * getFactors when the root is an and-expression.
     */
    private static class NodeAndExp extends NodeSearchExp {
        private ArrayList<NodeSearchExp> factors;
        public NodeAndExp(ArrayList<NodeSearchExp> factors) {
            this.factors = factors;
        }
        public ArrayList<NodeSearchExp> getFactors() {
            return factors;
        }
        public String toString() {
            StringBuilder sb = new StringBuilder();
            sb.append('(');
            for (int i=0; i<factors.size(); ++i) {
                if (i > 0) {
                    sb.append(" and ");
                }
                sb.append(factors.get(i).toString());
            }
            sb.append(')');
            return sb.toString();
        }
    }

    /**
     * Groups the two leaf shapes, comparison and existence test, which checkRelExp tells apart
     * with instanceof.
     */
    private static abstract class NodeRelExp extends NodeSearchExp {
    }
    /**
     * A comparison leaf; its toString shows the quoted value without re-escaping, so it is for
     * logging and not for reparsing.
     */
    private static class NodeBinExp extends NodeRelExp {
        private TokenProperty property;
        private TokenBinOp binOp;
        private TokenQuotedVal quotedVal;
        public NodeBinExp(TokenProperty property, TokenBinOp binOp, TokenQuotedVal quotedVal) {
            this.property = property;
            this.binOp = binOp;
            this.quotedVal = quotedVal;
        }
        public TokenProperty getProperty() {
            return property;
        }
        public TokenBinOp getBinOp() {
            return binOp;
        }
        public TokenQuotedVal getQuotedVal() {
            return quotedVal;
        }
        public String toString() {
            return property.toString()+" "+binOp.toString()+" "+quotedVal.toString();
        }
    }
    /**
     * An existence-test leaf pairing a property with the TOKEN_TRUE or TOKEN_FALSE singleton,
     * which checkRelExp compares by identity.
     */
    private static class NodeExistsExp extends NodeRelExp {
        private TokenProperty property;
        private TokenBoolVal boolVal;
        public NodeExistsExp(TokenProperty property, TokenBoolVal boolVal) {
            this.property = property;
            this.boolVal = boolVal;
        }
        public TokenProperty getProperty() {
            return property;
        }
        public TokenBoolVal getBoolVal() {
            return boolVal;
        }
        public String toString() {
            return property.toString()+" exists "+boolVal.toString();
        }
    }

    /**
     * Marker base for the lexical tokens; only TokenQuotedVal and TokenProperty carry data, and
     * the rest exist as the static singletons above.
     */
    private static abstract class Token {
    }
    private static class TokenSpace extends Token {
        public String toString() {
            return "space";
        }
    }
    private static class TokenAsterisk extends Token {
        public String toString() {
            return "*";
        }
    }
    private static class TokenLeftParen extends Token {
        public String toString() {
            return "{";
        }
    }
    private static class TokenRightParen extends Token {
        public String toString() {
            return ")";
        }
    }
    private static class TokenAnd extends Token {
        public String toString() {
            return "and";
        }
    }
    private static class TokenOr extends Token {
        public String toString() {
            return "or";
        }
    }
    /**
     * Both operator families share this base so getTokenBinOp can return any of them; the shown
     * code relies only on identity comparison and toString, not on the family.
     */
    private static abstract class TokenBinOp extends Token {
    }
    private static abstract class TokenRelOp extends TokenBinOp {
    }
    private static class TokenEqual extends TokenRelOp {
        public String toString() {
            return "=";
        }
    }
    private static class TokenLess extends TokenRelOp {
        public String toString() {
            return "<";
        }
    }
    private static class TokenGreater extends TokenRelOp {
        public String toString() {
            return ">";
        }
    }
    private static class TokenNotEqual extends TokenRelOp {
        public String toString() {
            return "!=";
        }
    }
    private static class TokenLessEqual extends TokenRelOp {
        public String toString() {
            return "<=";
        }
    }
    private static class TokenGreaterEqual extends TokenRelOp {
        public String toString() {
            return ">=";
        }
    }
    private static abstract class TokenStringOp extends TokenBinOp {
    }
    private static class TokenContains extends TokenStringOp {
        public String toString() {
            return "contains";
        }
    }
    private static class TokenDoesNotContain extends TokenStringOp {
        public String toString() {
            return "doesNotContain";
        }
    }
    private static class TokenDerivedFrom extends TokenStringOp {
        public String toString() {
            return "derivedfrom";
        }
    }
    private static class TokenExists extends Token {
        public String toString() {
            return "exists";
        }
    }
    /**
     * Base for the two boolean singletons returned by getTokenBoolVal; checkExistsExp writes their
     * toString text into the filter triple.
     */
    private static abstract class TokenBoolVal extends Token {
    }
    private static class TokenTrue extends TokenBoolVal {
        public String toString() {
            return "true";
        }
    }
    private static class TokenFalse extends TokenBoolVal {
        public String toString() {
            return "false";
        }
    }
    /**
     * Holds the value already unescaped by getTokenQuotedVal; getValue returns that text without
     * the surrounding quotes.
     */
    private static class TokenQuotedVal extends Token {
        private String value;
        public TokenQuotedVal(String value) {
            this.value = value;
        }
        public String getValue() {
            return value;
        }
        /**
         * Wraps the raw value in quotes without re-escaping, so a value containing a quote prints
         * ambiguously; only debug output and NodeBinExp.toString use it.
         */
        public String toString() {
            return '"'+value+'"';
        }
    }
    private static class TokenProperty extends Token {
        private String value;
        public TokenProperty(String value) {
            this.value = value;
        }
        public String getValue() {
            return value;
        }
        public String toString() {
            return value;
        }
    }

    /**
     * Unchecked, so parse needs no throws clause; it is thrown both by parse itself and from deep
     * inside the parser by getTokenQuotedVal.
     */
    public static class ParseError extends RuntimeException {
        public ParseError(String message) {
            super(message);
        }
    }
}
