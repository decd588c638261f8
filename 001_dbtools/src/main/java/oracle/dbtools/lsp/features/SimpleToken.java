/*
 * Holds one single-line semantic token and writes it in the relative five-integer form: line
 * delta, column, length, type and modifier flags.
 */
package oracle.dbtools.lsp.features;

class SimpleToken implements SemanticToken {
    int startLine, startChar, length;
    int tokenType; // index into SemanticTokens.semanticTokenTypes
    int tokenModifiers = 0; // flags per modifier - e.g., "deprecated", "static"
    SemanticToken prior = null; // prior token in list

    public SimpleToken(SemanticToken prior, int line, int startChar, int length, int tokenType, int tokenModifiers) {
        this.prior = prior;
        this.startLine = line;
        this.startChar = startChar;
        this.length = length;
        this.tokenType = tokenType;
        this.tokenModifiers = tokenModifiers;
    }

    public String toString() {
        int ln=startLine;
        int s = startChar;
        StringBuilder ret = new StringBuilder();
        if(prior != null) {
            ln = startLine - prior.endLine();
            if(0 ==  ln) {
                s = startChar - prior.endChar();
            }
            ret.append(", ");
        }
        ret.append(ln); ret.append(','); ret.append(s); ret.append(','); ret.append(length);
        ret.append(','); ret.append(tokenType);
        ret.append(','); ret.append(tokenModifiers);
        return ret.toString();
    }
    
    /**
     * Both report the start position, so the next token's deltas are measured from this token's
     * start.
     */
    public int endLine() { return startLine;}
    public int endChar() { return startChar;}
}
