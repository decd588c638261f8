/* Stand-in for the maker's parser library: a text with its tokens and parse tree. */
package oracle.dbtools.parser;

import java.io.IOException;
import java.util.List;

import oracle.dbtools.parser.plsql.SyntaxError;

public class Parsed {
    private final String input;
    private final List<LexerToken> src;
    private ParseNode root;
    private Earley earley;
    private String top;
    private Matrix matrix;

    public Parsed(String input, List<LexerToken> src, ParseNode root) {
        this.input = input;
        this.src = src;
        this.root = root;
    }

    /** parses the tokens as top; the stand-in raises no IOException, the library's signature has it */
    public Parsed(String input, List<LexerToken> src, Earley earley, String top) throws IOException {
        this.input = input;
        this.src = src;
        this.earley = earley;
        this.top = top;
        this.matrix = new Matrix(earley);
        earley.parse(src, matrix, top);
    }

    public String getInput() {
        return input;
    }

    public List<LexerToken> getSrc() {
        return src;
    }

    public ParseNode getRoot() {
        if (root == null && earley != null)
            root = Yelrae.duplexParse(earley, src, matrix);
        return root;
    }

    public SyntaxError getSyntaxError() {
        if (earley == null)
            return null;
        return SyntaxError.checkSyntax(input, new String[] { top }, src, earley, matrix);
    }
}
