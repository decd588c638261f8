/* Stand-in for the maker's script engine: one command of a script. */
package oracle.dbtools.raptor.newscriptrunner;

public interface ISQLCommand {
    /** the command's text as written, without its terminator */
    String getSQLOrig();

    /** the text after substitution */
    String getSql();

    String getLoweredTrimmedNoWhitespaceSQL();

    /** ";", "/" or "" when the command has none */
    String getStatementTerminator();

    SQLCommand.StmtType getStmtType();

    SQLCommand.StmtSubType getStmtSubType();

    long getTiming();

    int getdepth();

    boolean isFail();

    Object getProperty(String name);
}
