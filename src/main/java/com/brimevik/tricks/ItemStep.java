/*
 * Holds one lesson step and the ordered frames added to it.
 */
package com.brimevik.tricks;

import java.util.ArrayList;
import java.util.List;

public class ItemStep {
	public int id;
	public int step_number;
	public String description;
	public int frames_count;
	public int sort_order;
	/**
	 * getFrames returns this same list, so changes made through it alter the step.
	 */
	public List<StepFrame> frames = new ArrayList<StepFrame>();
	public int is_active = 1;

	public void addFrame(StepFrame frame) {
		frames.add(frame);
	}

	public List<StepFrame> getFrames() {
		return frames;
	}
}
