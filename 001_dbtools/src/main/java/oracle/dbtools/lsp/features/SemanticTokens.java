/*
 * Builds the semantic-token data for a parsed document. It walks every lexer token from the
 * background parser, turns its character offsets into line and column, and classifies it as a
 * parenthesis, operator, keyword, macro, variable, number, string or comment. Keyword detection
 * asks the parser's grammar and parse tree. Each emitted token is chained to the previous one, so
 * toJson can concatenate their relative encodings in order.
 */
package oracle.dbtools.lsp.features;

import java.util.Arrays;
import java.util.LinkedList;
import java.util.List;

import oracle.dbtools.lsp.BackgroundParser;
import oracle.dbtools.lsp.Jsonable;
import oracle.dbtools.lsp.LSP;
import oracle.dbtools.parser.LexerToken;
import oracle.dbtools.parser.ParseNode;
import oracle.dbtools.parser.Token;

public class SemanticTokens implements  Jsonable {
	
	/**
	 * The type numbers sent to the client are positions in this array, so reordering it changes
	 * the meaning of every emitted token.
	 */
	public static String[] semanticTokenTypes = {
        "namespace",
        "type",
        "class",
        "enum",
        "interface",
        "struct",
        "typeParameter",
        "parameter",
        "variable",
        "property",
        "enumMember",
        "event",
        "function",
        "method",
        "macro",
        "keyword",
        "modifier",
        "comment",
        "string",
        "number",
        "regexp",
        "operator"
    };

    /**
     * Each index is looked up lazily and cached in a static field shared by all instances, with -1
     * meaning not yet computed.
     */
    public static int keyword = -1;
    int keyword() {
        if(keyword == -1) {
            keyword = Arrays.asList( semanticTokenTypes ).indexOf("keyword");
        }
        return keyword;
    }

    public static int macro = -1;
    int macro() {
        if(macro == -1) {
            macro = Arrays.asList( semanticTokenTypes ).indexOf("macro");
        }
        return macro;
    }

    public static int variable = -1;
    int variable() {
        if(variable == -1) {
            variable = Arrays.asList( semanticTokenTypes ).indexOf("variable");
        }
        return variable;
    }

    public static int number = -1;
    int number() {
        if(number == -1) {
            number = Arrays.asList( semanticTokenTypes ).indexOf("number");
        }
        return number;
    }

    public static int string = -1;
    int string() {
        if(string == -1) {
            string = Arrays.asList( semanticTokenTypes ).indexOf("string");
        }
        return string;
    }

    public static int operator = -1;
    int operator() {
        if(operator == -1) {
            operator = Arrays.asList( semanticTokenTypes ).indexOf("regexp");
        }
        return operator;
    }

    public static int paren = -1;
    int paren() {
        if(paren == -1) {
            paren = Arrays.asList( semanticTokenTypes ).indexOf("macro");
        }
        return paren;
    }

    public static int comment = -1;
    int comment() {
        if(comment == -1) {
            comment = Arrays.asList( semanticTokenTypes ).indexOf("comment");
        }
        return comment;
    }

	/**
	 * A token counts as a keyword only if its upper-cased, single-quoted text is a grammar symbol.
	 * When a parse tree exists and has a leaf at pos, that leaf must also contain the symbol;
	 * otherwise a known symbol alone is enough.
	 */
	private boolean isKeyword(int pos, LexerToken token) {
        if(token == null || token.content == null) {
            return false;
        }
		String candidateKeyword = "'" + token.content.toUpperCase() + "'";
		Integer code = parser.earley.symbolIndexes.get(candidateKeyword);
		if(code == null)
			return false;
		ParseNode root = parser.root;
		if(root != null) {
			ParseNode leaf = root.leafAtPos(pos);
			if(leaf != null) {
				return leaf.contains(code);
			}
		}
		return code != null;
	}

	/**
	 * Modifier values are bit flags whose bit positions follow this array's order.
	 */
	public static String[] semanticTokenModifiers = { "declaration",
												  "definition",
						                          "readonly",
												  "static",
						                          "deprecated",
						                          "abstract",
												  "async",
						                          "modification",
					                              "documentation",
												  "defaultLibrary"
					                             };

    /**
     * Tokens are kept in emission order, because each one encodes its position relative to the one
     * before it.
     */
    List<SemanticToken> tokens = new LinkedList<SemanticToken>();
    BackgroundParser parser = null;
    public SemanticTokens(BackgroundParser parser) {
    	this.parser = parser;
    	int startOffset = 0;
    	// The offsets cover the whole document: a start of 0 admits every token, and the end is
    	// large enough that the break below is not reached for ordinary input.
    	int endOffset = 99999999;
        long t1 = System.currentTimeMillis();
        int to = 0,startLine = -1,startChar = -1,endLine = -1,endChar = -1;
        SemanticToken prior = null;
        // index among the significant (non-whitespace, non-comment) tokens
        int i = - 1;
	    for ( LexerToken t : parser.allSrc ) {
	    	i++;
	        // For most tokens the end is begin plus content length, but a block comment uses the
	        // lexer's own end offset.
	        to = t.begin + t.content.length();
	        if ( t.type == Token.COMMENT ) {
	            to = t.end;
	        }
	        if ( endOffset <= t.begin ) {
	            break;
	        }
	        startLine = parser.charPos2LineNo0(t.begin);
	        startChar = t.begin - parser.lineNo2CharPos0(startLine);
	        // The end line uses to minus 1, the last character, so a token that ends exactly at a
	        // line break stays on its own line; endChar is an exclusive column.
	        endLine = parser.charPos2LineNo0(to - 1);
	        endChar = to - parser.lineNo2CharPos0(endLine);
	        SemanticToken token = null;
	
	        if ( startOffset <= to ) {
	            // Token types not listed here produce no semantic token and leave the prior token
	            // unchanged.
	            switch ( t.type ) {
	            case OPERATION:
	                // Parentheses get their own type index with no modifiers, separate from other
	                // operators.
	                if ( "(".equals( t.content ) || ")".equals( t.content ) ) {
	                    token = new SimpleToken( prior, startLine, startChar, to - t.begin, paren(), 0 );
	                } else {
	                    token = new SimpleToken( prior, startLine, startChar, to - t.begin, operator(), 7 );
	                }
	                break;
	            case IDENTIFIER:
	            case DQUOTED_STRING:
	            	// Identifiers and double-quoted names become keywords, then $-prefixed macros,
	            	// and otherwise variables.
	            	if(isKeyword(i, t)) {
	                    token = new SimpleToken( prior, startLine, startChar, to - t.begin, keyword(), 0 );
	            	}
	                else if ( t.content.charAt( 0 ) == '$' ) {
	                    token = new SimpleToken( prior, startLine, startChar, to - t.begin, macro(), 0 );
	                } else {
	                    token = new SimpleToken( prior, startLine, startChar, to - t.begin, variable(), 0 );
	                }
	                break;
	            case DIGITS:
	                token = new SimpleToken( prior, startLine, startChar, to - t.begin, number(), 0 );
	                break;
	            case QUOTED_STRING:
	                // String literals and block comments may span lines, so they become
	                // MultilineToken pieces rather than one simple token.
	                token = new MultilineToken( prior, startLine, startChar, endLine, endChar, string(), 0 );
	                break;
	            case LINE_COMMENT:
	            	// Comments and whitespace-like tokens undo the increment, so i stays the index
	            	// among significant tokens that isKeyword passes to the parse tree.
	            	--i;
	                token = new SimpleToken( prior, startLine, startChar, to - t.begin, comment(), 0 );
	                break;
	            case COMMENT:
            		--i;
                    token = new MultilineToken( prior, startLine, startChar, endLine, endChar, comment(), 0 );
	                break;
	            case WS:
	            case MACRO_SKIP:
	            case SQLPLUSLINECONTINUE_SKIP:
	            	--i;
	                break;
	            }
	        }
	
	        // Only emitted tokens become the new prior, so deltas skip over whitespace and other
	        // unclassified tokens.
	        if ( token != null ) {
	            tokens.add( token );
	            prior = token;
	        }
	
	    }
        long t2 = System.currentTimeMillis();
        long time = t2 - t1;
        // Only runs longer than 30 milliseconds are logged.
        if ( 30 < time ) {
            LSP.LOG.info( "renderRegion time = " + time );
        }
    }

    @Override
    public String toJson() {
    	// Each token after the first writes its own leading comma, so plain concatenation gives a
    	// flat integer array.
    	StringBuilder ret = new StringBuilder("{ \"data\": [ ");
    	for(SemanticToken t : tokens) {
    		ret.append(t.toString());
    	}
    	ret.append(" ] }");
    	return ret.toString();
    }
}
