package oracle.dbtools.lsp.features;

/**
 * One coded entry in the semantic token data array.
 */
interface SemanticToken {
    public String toString();    // relative coordinates, i.e., startLine, startChar as delta from prior token, then length, type and modifier
    int endLine();
    int endChar();
}
