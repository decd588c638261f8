/* Stand-in for the maker's completion model: a type only, since completion answers null. */
package oracle.dbtools.app;

public class CompletionList {
}
