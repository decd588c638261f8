/*
 * Splits a token that spans several lines into one simple semantic token per line. Each piece is
 * chained to the piece before it, and the first piece to the given prior token, so the relative
 * encoding carries on across lines.
 */
package oracle.dbtools.lsp.features;

import java.util.LinkedList;

class MultilineToken implements SemanticToken { 
	LinkedList<SimpleToken> tokens = new LinkedList<SimpleToken>();
	SemanticToken prior = null;
	
    public MultilineToken(SemanticToken prior, int startLine, int startChar, int endLine, int endChar, int tokenType, int tokenModifiers) {
        this.prior = prior;
        SemanticToken priorToken = prior;
        // one simple token per line; lines before the last one get a nominal length of 999
        for(int line = startLine; line <= endLine; line++) {
        	int len = 999;
        	if(startLine == endLine)
        		len = endChar - startChar;
        	else if(line == endLine)
        		len = endChar;
    		SimpleToken current = new SimpleToken(priorToken, line, (line == startLine) ? startChar : 0, len, tokenType, tokenModifiers);
    		
    		tokens.add(current);
    		priorToken = current;
    	}
    }
    
    @Override
    public String toString() {
    	StringBuilder ret = new StringBuilder();
    	for(SimpleToken t : tokens) {
    		ret.append(t.toString());
    	}
    	return ret.toString();
    }
    
    /**
     * The end position comes from the last per-line piece, so a following token's deltas are
     * measured from that piece.
     */
    public int endLine() { return tokens.getLast().endLine(); }
    public int endChar() { return tokens.getLast().endChar(); }
    
}
