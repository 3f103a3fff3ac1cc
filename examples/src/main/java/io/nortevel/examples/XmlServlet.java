package io.nortevel.examples;

import com.ctc.wstx.stax.WstxInputFactory;
import org.w3c.dom.Document;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;

import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.stream.XMLStreamConstants;
import javax.xml.stream.XMLStreamException;
import javax.xml.stream.XMLStreamReader;
import java.io.IOException;

/**
 * Parses the XML body it is sent, with the JDK's DOM parser, or with Woodstox when
 * parser=woodstox, both as configured by default (external entities resolved), and answers the
 * text of the document. "done" is written only after the parse.
 */
public class XmlServlet extends HttpServlet {

    @Override
    protected void service(HttpServletRequest req, HttpServletResponse resp) throws IOException {
        String text;
        try {
            if ("woodstox".equals(req.getParameter("parser"))) {
                XMLStreamReader reader = new WstxInputFactory().createXMLStreamReader(req.getInputStream());
                StringBuilder sb = new StringBuilder();
                while (reader.hasNext()) {
                    if (reader.next() == XMLStreamConstants.CHARACTERS) {
                        sb.append(reader.getText());
                    }
                }
                text = sb.toString();
            } else {
                Document doc = DocumentBuilderFactory.newInstance().newDocumentBuilder()
                        .parse(new InputSource(req.getInputStream()));
                text = doc.getDocumentElement().getTextContent();
            }
        } catch (ParserConfigurationException | SAXException | XMLStreamException e) {
            throw new IOException(e);
        }
        resp.setContentType("text/plain;charset=UTF-8");
        resp.getWriter().println("text " + text.trim());
        resp.getWriter().println("done");
    }
}
