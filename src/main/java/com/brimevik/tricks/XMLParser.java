/*
 * Fetches an XML document over HTTP and turns each item element into an Item wrapped in a new
 * ItemDetails. XMLItemParser reuses the static read and number helpers. getElementsByTagName finds
 * items at any depth below the root, in document order.
 */
package com.brimevik.tricks;

import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

import java.io.InputStream;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;

import javax.xml.parsers.DocumentBuilderFactory;

/**
 * Reads the items list, one item element per downloadable item with its fields as attributes.
 */
public class XMLParser {

	private String address;

	public XMLParser(String address) {
		this.address = address;
	}

	public List<ItemDetails> parse() throws Exception {
		List<ItemDetails> itemDetailsList = new ArrayList<ItemDetails>();
		// The whole list fails if the fetch, the XML parse or any number attribute fails; in that
		// case no partial list is returned.
		NodeList nodes = read(address).getElementsByTagName("item");
		for (int i = 0; i < nodes.getLength(); i++) {
			Element node = (Element) nodes.item(i);
			Item item = new Item();
			item.ident = number(node, "ident");
			item.name = node.getAttribute("name");
			item.description = node.getAttribute("description");
			item.icon = node.getAttribute("icon");
			item.category_ident = number(node, "category_ident");
			item.slug = node.getAttribute("slug");
			item.alternative_names = node.getAttribute("alternative_names");
			item.sort_order = number(node, "sort_order");
			item.steps_count = number(node, "steps_count");
			item.level = node.getAttribute("level");
			item.is_base = number(node, "is_base");
			item.is_active = number(node, "is_active");
			item.is_paid = number(node, "is_paid");
			itemDetailsList.add(new ItemDetails(item));
		}
		return itemDetailsList;
	}

	/**
	 * Fetches the XML at the address and returns its root element.
	 */
	static Element read(String address) throws Exception {
		// Closed in finally, so the stream is released even when parsing throws.
		InputStream input = new URL(address).openStream();
		try {
			return DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(input).getDocumentElement();
		} finally {
			input.close();
		}
	}

	/**
	 * A missing attribute is read as an empty string under DOM, so parseInt throws
	 * NumberFormatException, just as it does for non-numeric text.
	 */
	static int number(Element node, String name) {
		return Integer.parseInt(node.getAttribute(name));
	}
}
