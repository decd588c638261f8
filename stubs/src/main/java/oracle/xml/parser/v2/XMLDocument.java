/* Stand-in for the maker's XML document: the parsed DOM document's nodes. */
package oracle.xml.parser.v2;

import org.w3c.dom.Document;
import org.w3c.dom.NodeList;

public class XMLDocument {
    private final Document document;

    XMLDocument(Document document) {
        this.document = document;
    }

    public NodeList getChildNodes() {
        return document.getChildNodes();
    }
}
