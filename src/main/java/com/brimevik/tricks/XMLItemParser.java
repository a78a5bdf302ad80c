package com.brimevik.tricks;

import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

import java.util.HashMap;

/**
 * Reads an item's details: its step elements, each with its fields, its image's file name and
 * address as attributes, and its frame elements.
 */
public class XMLItemParser {

	private String address;
	private ItemDetails current;

	public XMLItemParser(String address, ItemDetails current) {
		this.address = address;
		this.current = current;
	}

	/**
	 * Returns new details for the current item, which keeps the fields read from the list.
	 */
	public ItemDetails parse() throws Exception {
		// Only the item is carried over, so the new details start not loaded, with no view and no
		// progress.
		ItemDetails itemDetails = new ItemDetails(current.getItem());
		// Finds step elements at any depth, in document order.
		NodeList steps = XMLParser.read(address).getElementsByTagName("step");
		for (int i = 0; i < steps.getLength(); i++) {
			Element node = (Element) steps.item(i);
			ItemStep step = new ItemStep();
			// A missing or non-numeric number attribute throws, which fails the whole parse.
			step.step_number = XMLParser.number(node, "step_number");
			step.description = node.getAttribute("description");
			step.sort_order = XMLParser.number(node, "sort_order");
			step.frames_count = XMLParser.number(node, "frames_count");
			step.is_active = XMLParser.number(node, "is_active");
			// Searches only within this step.
			NodeList frames = node.getElementsByTagName("frame");
			for (int j = 0; j < frames.getLength(); j++) {
				StepFrame frame = new StepFrame();
				frame.sort_order = XMLParser.number((Element) frames.item(j), "sort_order");
				frame.is_active = XMLParser.number((Element) frames.item(j), "is_active");
				step.addFrame(frame);
			}
			itemDetails.getSteps().add(step);
			// One map per step, even with repeats, so the progress maximum equals the step count.
			HashMap<String, String> images = new HashMap<String, String>();
			images.put(node.getAttribute("image"), node.getAttribute("image_address"));
			itemDetails.getAllImages().add(images);
		}
		return itemDetails;
	}
}
