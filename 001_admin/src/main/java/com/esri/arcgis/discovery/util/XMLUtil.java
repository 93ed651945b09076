package com.esri.arcgis.discovery.util;

import java.io.File;
import java.io.InputStream;
import java.io.StringReader;
import java.io.StringWriter;
import java.util.ArrayList;
import java.util.List;

import javax.xml.namespace.QName;
import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.transform.OutputKeys;
import javax.xml.transform.Result;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerException;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;
import javax.xml.xpath.XPathExpressionException;
import javax.xml.xpath.XPathFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;

/**
 * DOM helpers: building, reading, querying and writing XML documents.
 */
public class XMLUtil {

	/**
	 * A new builder each call, so no builder is shared between threads. The factory's defaults
	 * apply, which means it is not namespace aware, and element names are compared with their
	 * prefix.
	 */
	private static DocumentBuilder newBuilder() throws ParserConfigurationException {
		return DocumentBuilderFactory.newInstance().newDocumentBuilder();
	}

	/** A new document; with a root element of that name when the name is not null. */
	public static Document createNewXMLDocument(String rootName) throws ParserConfigurationException {
		Document doc = newBuilder().newDocument();
		if (rootName != null) {
			doc.appendChild(doc.createElement(rootName));
		}
		return doc;
	}

	/**
	 * Parse errors come out as exceptions; a null or malformed string never gives an empty
	 * document.
	 */
	public static Document createXMLDocumentFromString(String xml) throws Exception {
		return newBuilder().parse(new InputSource(new StringReader(xml)));
	}

	public static Document openXMLDocument(String path) throws Exception {
		return newBuilder().parse(new File(path));
	}

	public static Document openXMLDocument(InputStream in) throws Exception {
		return newBuilder().parse(in);
	}

	/** Writes the document to the file (UTF-8, indented). */
	public static void writeXMLDocument(Document doc, String path) throws TransformerException {
		// An existing file at the path is overwritten.
		transform(doc, new StreamResult(new File(path)));
	}

	/**
	 * The text comes from the same transform as the file, so it is indented and declares UTF-8,
	 * even though it is a Java String.
	 */
	public static String xmlDocumentToString(Document doc) throws TransformerException {
		StringWriter writer = new StringWriter();
		transform(doc, new StreamResult(writer));
		return writer.toString();
	}

	/**
	 * A new Transformer each call, since one Transformer must not be used by two threads at once.
	 */
	private static void transform(Document doc, Result result) throws TransformerException {
		Transformer t = TransformerFactory.newInstance().newTransformer();
		t.setOutputProperty(OutputKeys.ENCODING, "UTF-8");
		t.setOutputProperty(OutputKeys.INDENT, "yes");
		t.transform(new DOMSource(doc), result);
	}

	/** A new element of the document (not yet attached), holding the text when it is not null. */
	public static Element createElement(Document doc, String name, String text) {
		Element e = doc.createElement(name);
		if (text != null) {
			// The text replaces any children, so the element holds a single text node.
			e.setTextContent(text);
		}
		return e;
	}

	/** A new element appended to the parent, holding the text when it is not null. */
	public static Element createChildElement(Element parent, String name, String text) {
		Element e = createElement(parent.getOwnerDocument(), name, text);
		parent.appendChild(e);
		return e;
	}

	/**
	 * The first element of that name below the node: a direct child, or at any depth when deep is true.
	 * Null when there is none.
	 */
	public static Element getChildElement(Node parent, String name, boolean deep) {
		// A null parent gives null, so lookups can be chained without checks.
		if (parent == null) {
			return null;
		}
		if (deep) {
			// A deep search needs a Document or an Element; any other node type throws
			// ClassCastException here. Matches come in document order, so the first found is the
			// first in the document, not the shallowest.
			NodeList list = parent instanceof Document ? ((Document) parent).getElementsByTagName(name)
					: ((Element) parent).getElementsByTagName(name);
			return list.getLength() > 0 ? (Element) list.item(0) : null;
		}
		// Text, comment and other non-element children are skipped.
		for (Node n = parent.getFirstChild(); n != null; n = n.getNextSibling()) {
			if (n.getNodeType() == Node.ELEMENT_NODE && n.getNodeName().equals(name)) {
				return (Element) n;
			}
		}
		return null;
	}

	/** The direct child elements of that name. */
	public static List<Element> getChildElements(Element parent, String name) {
		List<Element> result = new ArrayList<Element>();
		for (Node n = parent.getFirstChild(); n != null; n = n.getNextSibling()) {
			if (n.getNodeType() == Node.ELEMENT_NODE && n.getNodeName().equals(name)) {
				result.add((Element) n);
			}
		}
		return result;
	}

	/** The text of the element that {@link #getChildElement} finds, or null. */
	public static String getTextContentOfChildElement(Node parent, String name, boolean deep) {
		Element e = getChildElement(parent, name, deep);
		// getTextContent joins the text of all descendants, so nested markup is flattened; an
		// empty element gives "".
		return e == null ? null : e.getTextContent();
	}

	/** The texts of the direct child elements of that name. */
	public static List<String> getTextContentOfChildElements(Element parent, String name) {
		List<String> result = new ArrayList<String>();
		for (Element e : getChildElements(parent, name)) {
			result.add(e.getTextContent());
		}
		return result;
	}

	/** Evaluates the XPath expression on the node; returnType is one of XPathConstants. */
	public static Object runXPathQuery(String expression, Node node, QName returnType) throws XPathExpressionException {
		// A new XPath each call, because XPath objects are not thread safe. The result must be
		// cast to the type that returnType asks for, such as NodeList for NODESET.
		return XPathFactory.newInstance().newXPath().evaluate(expression, node, returnType);
	}
}
