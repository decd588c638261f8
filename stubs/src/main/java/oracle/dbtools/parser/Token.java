/* Stand-in for the maker's parser library: the lexical token types. */
package oracle.dbtools.parser;

public enum Token {
    OPERATION, IDENTIFIER, DQUOTED_STRING, DIGITS, QUOTED_STRING, LINE_COMMENT, COMMENT, WS, MACRO_SKIP,
    SQLPLUSLINECONTINUE_SKIP, INCOMPLETE
}
