/* Stand-in for the maker's XML parser, handing on to the JDK's DOM parser. */
package oracle.xml.parser.v2;

import java.io.IOException;
import java.io.Reader;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.xml.sax.EntityResolver;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;

public class DOMParser {
    private boolean preserveWhitespace = true;
    private EntityResolver resolver;
    private XMLDocument document;

    public void setPreserveWhitespace(boolean preserve) {
        this.preserveWhitespace = preserve;
    }

    public void setEntityResolver(EntityResolver resolver) {
        this.resolver = resolver;
    }

    public void parse(Reader reader) throws SAXException, IOException {
        try {
            DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
            factory.setIgnoringElementContentWhitespace(!preserveWhitespace);
            DocumentBuilder builder = factory.newDocumentBuilder();
            if (resolver != null)
                builder.setEntityResolver(resolver);
            document = new XMLDocument(builder.parse(new InputSource(reader)));
        } catch (ParserConfigurationException e) {
            throw new SAXException(e);
        }
    }

    public XMLDocument getDocument() {
        return document;
    }
}
