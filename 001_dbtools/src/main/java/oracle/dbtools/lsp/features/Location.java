/*
 * Serializes a document location as JSON, writing the url field under the key uri and embedding
 * the range's JSON.
 */
package oracle.dbtools.lsp.features;

import oracle.dbtools.lsp.Jsonable;

public class Location implements Jsonable {
    String url;
        Range range;
        
        public  Location( String url, Range range ) {
            this.url = url;
            this.range = range;
        }

        public String toJson() {
            return "{ \"uri\": \"" + url + "\", \"range\": " + range.toJson() + " }";
        }
    }
