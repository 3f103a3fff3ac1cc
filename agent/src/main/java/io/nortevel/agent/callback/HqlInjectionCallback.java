/*
 * Flags HQL injection before a query call runs. It takes the query string from the first argument
 * and finds request parameter keys or values, at least five characters long, that appear in it. It
 * then lexes the query into tokens keyed by encoded line and column, and raises when one
 * parameter's span covers three or more tokens. Covered tokens are flagged so that the recorded
 * attack report marks them. While a group is running, pre is skipped, and every enter in
 * shouldPreRun or doPre is balanced by the exit in shouldPostRun or shouldFailingRun; neither of
 * those runs any post or failing logic.
 */
package io.nortevel.agent.callback;

import io.nortevel.agent.http.RequestUtils;
import io.nortevel.agent.relocated.antlr.CommonToken;
import io.nortevel.agent.relocated.antlr.Token;
import io.nortevel.agent.relocated.antlr.TokenStreamException;
import io.nortevel.agent.relocated.com.fasterxml.jackson.annotation.JsonAutoDetect;
import io.nortevel.agent.relocated.com.fasterxml.jackson.annotation.JsonInclude;
import io.nortevel.agent.relocated.com.fasterxml.jackson.annotation.JsonProperty;
import io.nortevel.agent.relocated.com.google.common.base.Predicate;
import io.nortevel.agent.relocated.com.google.common.collect.ForwardingIterator;
import io.nortevel.agent.relocated.com.google.common.collect.ImmutableMap;
import io.nortevel.agent.relocated.com.google.common.collect.Iterables;
import io.nortevel.agent.relocated.com.google.common.collect.Iterators;
import io.nortevel.agent.relocated.com.google.common.collect.Lists;
import io.nortevel.agent.relocated.com.google.common.collect.Multimap;
import io.nortevel.agent.relocated.org.hibernate.QueryException;
import io.nortevel.agent.relocated.org.hibernate.hql.internal.antlr.HqlBaseLexer;
import io.nortevel.agent.rule.Rule;
import io.nortevel.agent.rule.RuleExecutionContext;
import io.nortevel.ecosystem.instrumentation.CallContext;

import java.io.StringReader;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.NavigableMap;
import java.util.NavigableSet;
import java.util.TreeMap;
import java.util.TreeSet;
import java.util.regex.Pattern;

public class HqlInjectionCallback extends Callback.IgnoringSimplifiedbindingAccessorStore {


  /**
   * Parameter keys or values shorter than this many characters are never matched against the
   * query.
   */
  private static final int MIN_PARAM_SIZE = 5;
  /**
   * A parameter must span at least this many lexed tokens to be reported; fewer covered tokens is
   * not treated as injection.
   */
  private static final int MIN_TOKENS_COVERED = 3;
  /**
   * Pre is skipped while the group is running; the enter in doPre, or in shouldPreRun for a
   * skipped pre, is paired with the exit in shouldPostRun and shouldFailingRun.
   */
  private final MultiHookpointHookSynchronizer sync;

  public HqlInjectionCallback(Rule rule, Map<String, Object> params) {
    super(rule);
    sync = new MultiHookpointHookSynchronizer(rule);
  }

  @Override
  protected boolean shouldPreRun() {
    if (sync.isGroupRunning()) {
      // A suppressed call enters too, as its post or failing hook exits.
      sync.enter();
      // Returning false means doPre is not called for this call.
      return false;
    }
    return true;
  }



  @Override
  protected Map<String, Object> doPre(final RuleExecutionContext executionCtx, final CallContext.Enter callCtx) {

    // Entering before any early return keeps the count balanced with the exit in shouldPostRun or
    // shouldFailingRun, even when no analysis happens.
    sync.enter();

    // A call with no arguments, or with a first argument that is not a String, is not analyzed.
    if (callCtx.getArguments().length == 0 || !(callCtx.argumentAt(0) instanceof String)  ) {
      return NO_ACTION;
    }

    // store query in a closure variable for useful for filter
    final String query = (String) callCtx.argumentAt(0);

    // find input parameters present in the query
    final Iterator<String> relevantParams; // parameters that may cause injection
    // Yields every parameter key first, then every value.
    Iterator<String> allParamValuesAndKeys = new KeysAndValuesIterator(RequestUtils.getEnhancedParameters(executionCtx.getRequestContext().getRequest()));
    // The filter is lazy, so the length and containment checks run only as items are pulled; for
    // example, an 8-character value found in the query passes, while "abc" never does.
    relevantParams = Iterators.filter(allParamValuesAndKeys, new Predicate<String>() {
      @Override
      public boolean apply(String paramKeyOrValue) {
        return paramKeyOrValue.length() >= MIN_PARAM_SIZE && query.contains(paramKeyOrValue);
      }
    });

    // hasNext pulls the first matching item, so the query is lexed only when some parameter
    // actually appears in it.
    if (!relevantParams.hasNext()) {
      return NO_ACTION;
    }

    // lex the query and detect injection
    final NavigableMap<Long, HqlToken> queryTokensIdxed;
    try {
      // Each token, including the final EOF token, is keyed by its encoded start, so the map is
      // ordered by line and then column.
      queryTokensIdxed = new HqlLexer(query).allTokens();
    } catch (TokenStreamException e) {
      // Lexer stream errors fail the pre hook; a QueryException thrown from the lexer's panic is
      // not caught here and propagates as is.
      throw new CallbackExecutionException("pre", callCtx.getArguments(), e);
    }
    if (queryTokensIdxed.isEmpty()) {
      return NO_ACTION;
    }
    // The first parameter that covers enough tokens raises, and any parameters after it are not
    // checked; a do-while is used because hasNext was already confirmed true.
    do { // for each relevant param
      final String param = relevantParams.next();
      Collection<HqlToken> coveredTokens = findCoveredTokens(queryTokensIdxed, query, param);
      logger.debug("Parameter '%s' overlaps with query '%s'. Covered tokens: %s", param, query, coveredTokens);
      if (coveredTokens.size() >= MIN_TOKENS_COVERED) {
        logger.debug("Minimum number of tokens covered (%d >= %d). Raising", coveredTokens.size(), MIN_TOKENS_COVERED);
        // The report holds every token of the query, not only the covered ones; they are the same
        // objects, so the flags set below appear in the report when it is serialized.
        ImmutableMap<String, Object> attackInfo = ImmutableMap.<String, Object>of(
          "report_version", 2,
          "db_type", "hql",
          "sql_query", query,
          "tokens", queryTokensIdxed.values()
        );
        for (HqlToken token : coveredTokens) {
          token.injection = true;
        }
        recordAttack(executionCtx, attackInfo);
        return action("raise");
      } else {
        logger.debug("Minimum number of tokens not covered (%d < %d)", coveredTokens.size(), MIN_TOKENS_COVERED);
      }
    } while (relevantParams.hasNext());
    return NO_ACTION;
  }

  @Override
  protected boolean shouldPostRun() {
    sync.exit();
    return false;
  }

  @Override
  protected boolean shouldFailingRun() {
    sync.exit();
    return false;
  }

  /**
   * Only the first occurrence of param is used. Its start and end offsets are converted to the
   * same line/column encoding as the map keys, and the result runs from the last token starting at
   * or before the span start up to, but not including, the first token starting at or after the
   * span end. Example: tokens start at columns 1, 3, 5, 9 and 12, and the span covers columns 6 to
   * 15; the floor is 5, and with no ceiling the last key, 12, is used, giving tokens 5 and 9.
   */
  private static Collection<HqlToken> findCoveredTokens(NavigableMap<Long, HqlToken> queryTokens, String query, String param) {
    NavigableSet<Integer> lineBreaks = findLineBreaks(query, queryTokens.values());
    int start = query.indexOf(param);
    int end = start + param.length();
    long convertedStart = convertIndex(lineBreaks, start);
    long convertedEnd = convertIndex(lineBreaks, end);

    Long floorKey = queryTokens.floorKey(convertedStart);
    Long ceilingKey = queryTokens.ceilingKey(convertedEnd);
    // A span that starts before the first token falls back to the first key.
    if (floorKey == null) {
      floorKey = queryTokens.firstKey();
    }
    // When no token starts at or after the span end, the last token becomes the bound; because the
    // bound is exclusive, that token is left out.
    if (ceilingKey == null) {
      ceilingKey = queryTokens.lastKey();
    }

    // The returned collection is a view backed by the token map.
    return queryTokens.subMap(floorKey, true, ceilingKey, false).values();
  }

  private static long convertIndex(NavigableSet<Integer> query, int pos) {
    Integer posAfterPreviousLineBreak = query.floor(pos);
    int line, column;
    if (posAfterPreviousLineBreak == null) { // no linebreak before
      line = 1;
      column = pos + 1;
    } else {
      // The line number is one plus the count of break offsets at or before pos; a pos equal to a
      // break offset is column 1 of the new line.
      line = query.headSet(pos, true).size() + 1;
      column = pos - posAfterPreviousLineBreak + 1;
    }
    return ((long) line << 32) | column;
  }

  /**
   * Collects the offset just after each line break, where a \r\n pair counts as one break, for
   * example "a\r\nb" gives {3}. A break that falls inside the text of a token whose text itself
   * holds CR or LF is skipped, so that position stays on the token's line. Lines and columns are
   * tracked the same way the skipped breaks imply, so the result feeds convertIndex consistently.
   */
  private static NavigableSet<Integer> findLineBreaks(String query, Collection<HqlToken> values) {
    List<HqlToken> tokensWithBreaks = Lists.newArrayList(Iterables.filter(values, new Predicate<HqlToken>() {
      @Override
      public boolean apply(HqlToken input) {
        return input.hasBreaksInside();
      }
    }));

    NavigableSet<Integer> offsetsAfterLineBreaks = new TreeSet<Integer>();
    int line = 1;
    int column = 1;
    for (int i = 0; i < query.length(); i++) {
      char c = query.charAt(i);
      // The current line and column are those of this break character, checked against every
      // multi-line token.
      if ((c == '\r' || c == '\n') && !isWithinTokenWithBreaks(tokensWithBreaks, line, column)) {
        if (c == '\r' && i < query.length() - 1 && query.charAt(i + 1) == '\n') {
          i++;
        }
        line++;
        // The column is reset to 0 because the column++ below brings it to 1 for the next
        // character.
        column = 0;
        offsetsAfterLineBreaks.add(i + 1); // offset in the string just after line break
      }
      column++;
    }

    return offsetsAfterLineBreaks;
  }

  /**
   * A linear scan; true when the position is on a token's first line and within its text length
   * from its start column.
   */
  private static boolean isWithinTokenWithBreaks(List<HqlToken> tokensWithBreaks, int line, int column) {
    for (HqlToken t : tokensWithBreaks) {
      if (t.containsOffset(line, column)) {
        return true;
      }
    }

    return false;
  }

  /**
   * Walks the distinct keys first, then all values, so a value repeated under several keys is
   * yielded more than once.
   */
  private static class KeysAndValuesIterator extends ForwardingIterator<String> {

    private final Iterator<String> delegate;

    private KeysAndValuesIterator(Multimap<String, String> parameters) {
      this.delegate = Iterators.concat(parameters.keySet().iterator(), parameters.values().iterator());
    }

    @Override
    protected Iterator<String> delegate() {
      return delegate;
    }
  }

  /**
   * Produces HqlToken objects, which carry the injection flag and the JSON view, and turns any
   * scanner panic into a QueryException.
   */
  private static class HqlLexer extends HqlBaseLexer {

    HqlLexer(String string) {
      super(new StringReader(string));
      // Setting the token class makes nextToken build HqlToken instances, which allTokens relies
      // on when it casts.
      tokenObjectClass = HqlToken.class;
    }

    @Override
    public void panic() {
      panic("CharScanner: panic");
    }

    @Override
    public void panic(String s) {
      throw new QueryException(s);
    }

    /**
     * Reads tokens up to and including EOF; two tokens with the same encoded start would leave
     * only the later one in the map.
     */
    public NavigableMap<Long, HqlToken> allTokens() throws TokenStreamException {
      TreeMap<Long, HqlToken> map = new TreeMap<Long, HqlToken>();
      HqlToken token;
      do {
        token = (HqlToken) nextToken();
        map.put(token.getEncodedStart(), token);
      } while (token.getType() != Token.EOF_TYPE);
      return map;
    }
  }

  /**
   * With auto-detection off, only the annotated members are serialized: isInjection, kind, val and
   * start.
   */
  @JsonAutoDetect(
    fieldVisibility=JsonAutoDetect.Visibility.NONE,
    setterVisibility=JsonAutoDetect.Visibility.NONE,
    getterVisibility=JsonAutoDetect.Visibility.NONE,
    isGetterVisibility=JsonAutoDetect.Visibility.NONE,
    creatorVisibility=JsonAutoDetect.Visibility.NONE)
  public static class HqlToken extends CommonToken {

    public HqlToken() {
      super();
    }

    /**
     * NON_DEFAULT drops the property when it is false, so only covered tokens carry isInjection.
     */
    @JsonInclude(JsonInclude.Include.NON_DEFAULT)
    @JsonProperty(value = "isInjection")
    public boolean injection;

    @JsonProperty
    public int getKind() {
      return getType();
    }

    @JsonProperty
    public String getVal() {
      return getText();
    }

    @JsonProperty
    public String getStart() {
      // don't care about character number
      return String.valueOf(getLine()) + ":" + String.valueOf(getColumn());
    }

    /**
     * Uses the same packing as convertIndex, so map keys order by line and then column; for
     * example, 2:4 becomes (2<<32)|4.
     */
    long getEncodedStart() {
      return ((long) getLine() << 32) | getColumn();
    }

    private final static Pattern HAS_EOL_PATTERN = Pattern.compile("\\r|\\n");

    boolean hasBreaksInside() {
      if (getText() == null) {
        return false;
      }
      return HAS_EOL_PATTERN.matcher(getText()).find();
    }

    /**
     * True when the position is on this token's line and within its text, counting columns from
     * its start; a null text never matches.
     */
    boolean containsOffset(int line, int column) {
      if (getText() == null) {
        return false;
      }
      return line == getLine() && column >= getColumn() && column < getColumn() + getText().length();
    }

    @Override
    public String toString() {
      String text = getText() == null ? "<null>" : "\"" + getText() + "\"";
      return "{" + text + "<" + getType() + "> at " + getLine() + ":" + getColumn() + (injection ? " injected" : "") + "}";
    }
  }

}
