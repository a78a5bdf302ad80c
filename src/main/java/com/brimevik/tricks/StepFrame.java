package com.brimevik.tricks;

/**
 * One frame of a lesson step, as stored in lesson_frame.
 */
public class StepFrame {
	public int sort_order;
	/**
	 * Active unless the parser reads otherwise.
	 */
	public int is_active = 1;
}
