package com.brimevik.tricks;

import android.view.View;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/**
 * A downloadable item with its download state and row view. Each step has one image, so the
 * progress counts the steps whose image is downloaded.
 */
public class ItemDetails {
	private Item item;
	/**
	 * These three flags are set independently; nothing here keeps them exclusive.
	 */
	private boolean isLoaded = false;
	private boolean isLoading = false;
	private boolean isWrongLoading = false;
	private View view;
	private List<ItemStep> steps = new ArrayList<ItemStep>();
	// One map per step: image file name to its address.
	private List<HashMap<String, String>> allImages = new ArrayList<HashMap<String, String>>();
	/**
	 * Counts the images downloaded so far; nothing here caps it at the maximum or resets it.
	 */
	private int progressCurrentValue = 0;

	public ItemDetails(Item item) {
		this.item = item;
	}

	public Item getItem() {
		return item;
	}

	public boolean getIsLoaded() {
		return isLoaded;
	}

	public void setIsLoaded(boolean isLoaded) {
		this.isLoaded = isLoaded;
	}

	public boolean getIsLoading() {
		return isLoading;
	}

	public void setIsLoading(boolean isLoading) {
		this.isLoading = isLoading;
	}

	public boolean getIsWrongLoading() {
		return isWrongLoading;
	}

	public void setIsWrongLoading(boolean isWrongLoading) {
		this.isWrongLoading = isWrongLoading;
	}

	public View getView() {
		return view;
	}

	public void setView(View view) {
		this.view = view;
	}

	/**
	 * Returns the live list, so the parser adds the steps here.
	 */
	public List<ItemStep> getSteps() {
		return steps;
	}

	/**
	 * Returns the live list, so the parser adds each step's image here.
	 */
	public List<HashMap<String, String>> getAllImages() {
		return allImages;
	}

	/**
	 * There is one image map per step, so three steps give a maximum of 3, and the bar is full
	 * after 3 downloads.
	 */
	public int getProgressMaxValue() {
		return allImages.size();
	}

	public int getProgressCurrentValue() {
		return progressCurrentValue;
	}

	public void increaseProgressCurrent() {
		progressCurrentValue++;
	}
}
